// Stand-in for the print library (com.klg.jclass.page): writes text, tables and breaks into a document's body, which runs over pages.
package com.klg.jclass.page;

public class JCFlow {

    private final JCDocument document;
    private JCTextStyle currentTextStyle = JCTextStyle.NORMAL;

    public JCFlow(JCDocument document) {
        this.document = document;
    }

    /** Prints text in the current text style; a '\n' in it starts a new line. */
    public void print(String text) {
        document.body().addText(currentTextStyle, text);
    }

    /** Prints a table below the current line. The same table printed twice appears twice. */
    public void print(JCPageTable table) {
        document.body().addTable(table);
    }

    public void newLine() {
        document.body().addLineBreak(currentTextStyle);
    }

    /** Ends the current line and leaves a gap of half a line. */
    public void newParagraph() {
        document.body().addParagraphBreak(currentTextStyle);
    }

    /** What follows starts on a new page. */
    public void newPage() {
        document.body().addPageBreak();
    }

    public JCFrame getCurrentFrame() {
        return document.body();
    }

    public JCTextStyle getCurrentTextStyle() {
        return currentTextStyle;
    }

    public void setCurrentTextStyle(JCTextStyle style) {
        currentTextStyle = style != null ? style : JCTextStyle.NORMAL;
    }
}
