/*
 * Stand-in for the IntelliJ platform's ColorDescriptor: a plain colour entry of a colour settings
 * page. Only the empty array is used.
 */
package com.intellij.openapi.options.colors;

public final class ColorDescriptor {
    public static final ColorDescriptor[] EMPTY_ARRAY = new ColorDescriptor[0];

    private ColorDescriptor() {
    }
}
