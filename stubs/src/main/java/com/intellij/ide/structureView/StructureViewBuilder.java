/*
 * Stand-in for the IntelliJ platform's StructureViewBuilder: what a language gives the structure
 * view for a file.
 */
package com.intellij.ide.structureView;

public interface StructureViewBuilder {
}
