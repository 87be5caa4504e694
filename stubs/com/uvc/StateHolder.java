// Stand-in for the host framework (com.uvc): the holder of a module's saved view state.
package com.uvc;

public class StateHolder {
}
