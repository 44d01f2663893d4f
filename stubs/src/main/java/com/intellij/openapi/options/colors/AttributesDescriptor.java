/*
 * Stand-in for the IntelliJ platform's AttributesDescriptor: one entry of a colour settings page,
 * a display name for a text attributes key.
 */
package com.intellij.openapi.options.colors;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public final class AttributesDescriptor {
    private final String displayName;
    private final TextAttributesKey key;

    public AttributesDescriptor(String displayName, TextAttributesKey key) {
        this.displayName = displayName;
        this.key = key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public TextAttributesKey getKey() {
        return key;
    }
}
