/*
 * Stand-in for the IDE's LSP client API: the item a running language server client shows in the
 * status bar widget, with its icon and the settings page it links to.
 */
package com.intellij.platform.lsp.api.lsWidget;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.lsp.api.LspClient;
import javax.swing.Icon;

public class LspClientWidgetItem {
    private final LspClient lspClient;
    private final VirtualFile currentFile;
    private final Icon icon;
    private final Class<? extends Configurable> settingsPageClass;

    public LspClientWidgetItem(
            LspClient lspClient, VirtualFile currentFile, Icon icon, Class<? extends Configurable> settingsPageClass) {
        this.lspClient = lspClient;
        this.currentFile = currentFile;
        this.icon = icon;
        this.settingsPageClass = settingsPageClass;
    }

    public LspClient getLspClient() {
        return lspClient;
    }

    /** Null when no file is current. */
    public VirtualFile getCurrentFile() {
        return currentFile;
    }

    public Icon getIcon() {
        return icon;
    }

    public Class<? extends Configurable> getSettingsPageClass() {
        return settingsPageClass;
    }
}
