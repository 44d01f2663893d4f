/*
 * Recognizes extensionless text files as Tinto when their opening characters hold a Tinto shebang,
 * so such scripts open as Tinto without a file extension.
 */
package tf.bop.tinto.intellij

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.util.io.ByteSequence
import com.intellij.openapi.vfs.VirtualFile

class TintoScriptDetector : FileTypeRegistry.FileTypeDetector {
    /**
     * The detector sees at most 256 bytes, so the shebang must fit in that prefix.
     */
    override fun getDesiredContentPrefixLength(): Int = SHEBANG_PREFIX_LENGTH

    override fun detect(file: VirtualFile, firstBytes: ByteSequence, firstCharsIfText: CharSequence?): FileType? =
        if (file.extension == null && firstCharsIfText != null && isTintoShebang(firstCharsIfText)) TintoFileType else null
}
