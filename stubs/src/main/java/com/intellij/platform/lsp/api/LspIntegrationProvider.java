/*
 * Stand-in for the IDE's LSP client API: an extension told of every file opened in a project, which
 * may start a language server client for it through the given starter, and which may show a
 * running client in the status bar widget.
 */
package com.intellij.platform.lsp.api;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.lsp.api.lsWidget.LspClientWidgetItem;

public interface LspIntegrationProvider {
    void fileOpened(Project project, VirtualFile file, LspClientStarter clientStarter);

    /** Null: the client has no item in the widget. */
    default LspClientWidgetItem createWidgetItem(LspClient lspClient, VirtualFile currentFile) {
        return null;
    }

    /** Starts a client for the descriptor unless one of this provider is already running. */
    interface LspClientStarter {
        void ensureClientStarted(LspClientDescriptor descriptor);
    }
}
