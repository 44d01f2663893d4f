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

    private TextAttributesKey(String externalName) {
        this.externalName = externalName;
    }

    public static TextAttributesKey createTextAttributesKey(String externalName) {
        return createTextAttributesKey(externalName, null);
    }

    /** The key named [externalName]; the first call for a name creates it. */
    public static TextAttributesKey createTextAttributesKey(String externalName, TextAttributesKey fallbackAttributeKey) {
        return KEYS.computeIfAbsent(externalName, TextAttributesKey::new);
    }

    public String getExternalName() {
        return externalName;
    }

    @Override
    public String toString() {
        return externalName;
    }
}
