/*
 * Registers the Tinto file type with its display name, description, the "to" default extension and
 * the file icon. Detects Tinto files by the "to" extension or, for files without an extension, by a
 * shebang line that names tinto. Test files are recognised by name alone.
 */
package tf.bop.tinto.intellij

import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException
import javax.swing.Icon

object TintoFileType : LanguageFileType(TintoLanguage) {
    override fun getName(): String = "Tinto"

    override fun getDescription(): String = "Tinto"

    override fun getDefaultExtension(): String = "to"

    override fun getIcon(): Icon = TintoIcons.FILE
}

/**
 * The shebang must start the text, and the word boundaries mean "#!/usr/bin/env tinto" matches but
 * "#!/bin/tintox" does not.
 */
private val shebang = Regex("^#!.*\\btinto\\b")

const val SHEBANG_PREFIX_LENGTH = 256

/** True when the first line of [text] is a shebang that names `tinto`. */
fun isTintoShebang(text: CharSequence): Boolean = shebang.containsMatchIn(text.lineSequence().first())

/**
 * Whether [file] opens with a `tinto` shebang. Reads only the first [SHEBANG_PREFIX_LENGTH] bytes.
 */
private fun startsWithTintoShebang(file: VirtualFile): Boolean =
    try {
        val prefix =
            file.inputStream.use { stream ->
                stream.readNBytes(SHEBANG_PREFIX_LENGTH)
            }
        // The 256-byte cut can split a multi-byte character. Decoding then yields a replacement
        // character, but only the first line is tested.
        isTintoShebang(prefix.toString(Charsets.UTF_8))
    } catch (e: IOException) {
        // A file that cannot be read is treated as not being Tinto.
        false
    }

fun isTintoFile(file: VirtualFile): Boolean {
    if (file.isDirectory) return false
    val extension = file.extension
    // Only extensionless files have their content read. A file with any other extension is
    // rejected without being opened.
    return extension == TintoFileType.defaultExtension || (extension == null && startsWithTintoShebang(file))
}

/** True when [name] ends with `_test.to`. */
fun isTintoTestFileName(name: String): Boolean = name.endsWith("_test.to")
