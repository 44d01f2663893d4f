/*
 * Stand-in for the IntelliJ platform's StringUtil: string helpers.
 */
package com.intellij.openapi.util.text;

public final class StringUtil {
    private StringUtil() {
    }

    /** The text with &, <, >, " and ' written as XML entities. */
    public static String escapeXmlEntities(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
