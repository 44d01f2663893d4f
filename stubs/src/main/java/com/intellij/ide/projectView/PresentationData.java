/*
 * Stand-in for the IntelliJ platform's PresentationData: a node's presentation as given, with its
 * text, location, icon and text attributes key.
 */
package com.intellij.ide.projectView;

import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import javax.swing.Icon;

/**
 * Values stay fixed, with no setters, unlike the IntelliJ platform's PresentationData, which lets
 * text, location, icon and attributes change.
 */
public class PresentationData implements ItemPresentation {
    private final String presentableText;
    private final String locationString;
    private final Icon icon;
    private final TextAttributesKey attributesKey;

    public PresentationData(String presentableText, String locationString, Icon icon, TextAttributesKey attributesKey) {
        this.presentableText = presentableText;
        this.locationString = locationString;
        this.icon = icon;
        this.attributesKey = attributesKey;
    }

    @Override
    public String getPresentableText() {
        return presentableText;
    }

    @Override
    public String getLocationString() {
        return locationString;
    }

    @Override
    public Icon getIcon(boolean unused) {
        return icon;
    }

    public TextAttributesKey getTextAttributesKey() {
        return attributesKey;
    }
}
