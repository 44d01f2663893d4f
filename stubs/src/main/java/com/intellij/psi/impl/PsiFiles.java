/*
 * The stand-in platform's own entry point for parsing, not a platform API (the IDE parses through
 * its PSI manager): lexes and parses a text with a parser definition and returns the PSI file the
 * definition creates, attached to the tree's root. Parsing again is calling it again.
 */
package com.intellij.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class PsiFiles {
    private PsiFiles() {
    }

    /**
     * Parses [text] as the file [name]. Without a [file], the PSI file gets an in-memory one of that
     * name; without a [project], the file has no PSI manager and no project.
     */
    public static PsiFile parse(ParserDefinition definition, String name, CharSequence text, VirtualFile file, Project project) {
        PsiBuilderImpl builder = new PsiBuilderImpl(definition, definition.createLexer(project), text);
        ASTNode root = definition.createParser(project).parse(definition.getFileNodeType(), builder);
        String contents = text.toString();
        PsiFile psi = definition.createFile(new ViewProvider(file != null ? file : new TextFile(name, contents), contents, project));
        ((AstNode) root).setFile(psi);
        ((PsiElementBase) psi).setNode(root);
        return psi;
    }

    private static final class ViewProvider implements FileViewProvider {
        private final VirtualFile file;
        private final CharSequence contents;
        private final Project project;

        ViewProvider(VirtualFile file, CharSequence contents, Project project) {
            this.file = file;
            this.contents = contents;
            this.project = project;
        }

        @Override
        public VirtualFile getVirtualFile() {
            return file;
        }

        @Override
        public CharSequence getContents() {
            return contents;
        }

        @Override
        public PsiManager getManager() {
            return project == null ? null : PsiManager.getInstance(project);
        }
    }

    /** A file that exists only as the text given to parse. */
    private static final class TextFile extends VirtualFile {
        private final String name;
        private final String text;

        TextFile(String name, String text) {
            this.name = name;
            this.text = text;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getPath() {
            return name;
        }

        @Override
        public boolean isDirectory() {
            return false;
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
