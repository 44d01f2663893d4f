/*
 * Stand-in for the IntelliJ platform's ByteSequence: a read-only run of bytes, as file type
 * detectors get a file's first bytes.
 */
package com.intellij.openapi.util.io;

public interface ByteSequence {
}
