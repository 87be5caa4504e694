// Stand-in for the host framework (com.uvc): a callback told when a background job is done.
package com.uvc;

public interface Callback {

    void done();
}
