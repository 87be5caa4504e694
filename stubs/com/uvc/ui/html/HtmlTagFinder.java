// Stand-in for the host framework (com.uvc): finds tags in HTML text.
package com.uvc.ui.html;

import javax.swing.text.html.HTML;

public final class HtmlTagFinder {

    private HtmlTagFinder() {
    }

    /**
     * Where the first of the tags occurs in html at or after from (case ignored, comments skipped).
     * @param closing   look for the closing tag (&lt;/body&gt;) instead of the opening one
     * @param afterTag  answer the offset just after the tag's '&gt;' instead of its '&lt;'
     * @return the offset, or -1 when none of the tags is there
     */
    public static int indexOfTag(String html, int from, boolean closing, boolean afterTag, HTML.Tag[] tags) {
        if (html == null) {
            return -1;
        }
        int i = Math.max(0, from);
        int n = html.length();
        while (i < n) {
            int lt = html.indexOf('<', i);
            if (lt < 0) {
                return -1;
            }
            if (html.startsWith("<!--", lt)) {
                int end = html.indexOf("-->", lt + 4);
                if (end < 0) {
                    return -1;
                }
                i = end + 3;
                continue;
            }
            int p = lt + 1;
            boolean isClosing = p < n && html.charAt(p) == '/';
            if (isClosing) {
                p++;
            }
            int q = p;
            while (q < n && Character.isLetterOrDigit(html.charAt(q))) {
                q++;
            }
            String name = html.substring(p, q);
            if (isClosing == closing && q < n && (html.charAt(q) == '>' || html.charAt(q) == '/'
                    || Character.isWhitespace(html.charAt(q)))) {
                for (HTML.Tag tag : tags) {
                    if (tag.toString().equalsIgnoreCase(name)) {
                        if (!afterTag) {
                            return lt;
                        }
                        int gt = html.indexOf('>', q);
                        return gt < 0 ? -1 : gt + 1;
                    }
                }
            }
            i = lt + 1;
        }
        return -1;
    }
}
