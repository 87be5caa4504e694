// Stand-in for the host framework (com.uvc): title label of the problem-type (request type) tree, shown above its scroll pane.
package com.uvc.ui;

public class ProblemTypeField extends SectionHeader {

    public ProblemTypeField(boolean lineAbove, String bundle, String key) {
        super(lineAbove, bundle, key);
    }
}
