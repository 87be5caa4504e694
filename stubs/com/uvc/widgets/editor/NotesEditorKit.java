// Stand-in for the host framework (com.uvc): editor kit of the notes editor (rich text with a zoom factor and an attachment source).
package com.uvc.widgets.editor;

import com.uvc.ui.ThreadPool;
import com.uvc.ui.text.RichTextEditorKit;
import java.awt.*;

public class NotesEditorKit extends RichTextEditorKit {

    /** Base font size of notes at zoom 1, in points. */
    private static final int BASE_SIZE = 12;

    /** Where the attachments that notes refer to come from (the owner's attachment panel source). */
    public Object attachmentSource;

    private boolean sandboxRestricted;

    public NotesEditorKit() {
        super();
    }

    /**
     * @param source            the attachment source (may be set later through attachmentSource)
     * @param owner             the component that shows the notes
     * @param threadPool        where the host's kit loads inline images (the stand-in's kit loads none)
     * @param readOnly          whether the notes are shown only (the pane's editability decides it here)
     * @param sandboxRestricted whether links to local files are refused
     */
    public void init(Object source, Component owner, ThreadPool threadPool, boolean readOnly, boolean sandboxRestricted) {
        this.attachmentSource = source;
        this.sandboxRestricted = sandboxRestricted;
    }

    /** Whether links to local files are refused. */
    public boolean isSandboxRestricted() {
        return sandboxRestricted;
    }

    /** Scales the notes' base font size by factor (1 = 12 pt). */
    public void setZoom(float factor) {
        getStyleSheet().addRule("body { font-size: " + Math.round(BASE_SIZE * factor) + "pt; }");
    }
}
