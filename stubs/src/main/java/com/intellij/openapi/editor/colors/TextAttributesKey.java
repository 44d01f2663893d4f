/*
 * Stand-in for the IntelliJ platform's TextAttributesKey: names a colour and font setting; a key
 * without its own setting uses its fallback key's. There is one key per external name.
 */
package com.intellij.openapi.editor.colors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TextAttributesKey {
    private static final Map<String, TextAttributesKey> KEYS = new ConcurrentHashMap<>();

    private final String externalName;
    private final TextAttributesKey fallbackAttributeKey;

    private TextAttributesKey(String externalName, TextAttributesKey fallbackAttributeKey) {
        this.externalName = externalName;
        this.fallbackAttributeKey = fallbackAttributeKey;
    }

    public static TextAttributesKey createTextAttributesKey(String externalName) {
        return createTextAttributesKey(externalName, null);
    }

    /** The key named [externalName]; the first call for a name creates it with its fallback. */
    public static TextAttributesKey createTextAttributesKey(String externalName, TextAttributesKey fallbackAttributeKey) {
        return KEYS.computeIfAbsent(externalName, name -> new TextAttributesKey(name, fallbackAttributeKey));
    }

    public String getExternalName() {
        return externalName;
    }

    public TextAttributesKey getFallbackAttributeKey() {
        return fallbackAttributeKey;
    }

    @Override
    public String toString() {
        return externalName;
    }
}
