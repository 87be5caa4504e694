// Stand-in for the print library (com.klg.jclass.page): thrown when content does not fit in a frame.
package com.klg.jclass.page;

public class EndOfFrameException extends Exception {

    public EndOfFrameException(String message) {
        super(message);
    }
}
