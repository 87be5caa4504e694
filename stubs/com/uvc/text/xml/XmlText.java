// Stand-in for the host framework (com.uvc): XML text escaping.
package com.uvc.text.xml;

public final class XmlText {

    private XmlText() {
    }

    /** value with &amp;, &lt;, &gt;, " and ' written as entities; null gives "". */
    public static String escape(String value) {
        if (value == null)
            return "";
        StringBuilder b = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
