/*
 * Finds file locations in each console line and links each one that resolves to a file, opening it
 * at the reported line and column. Offsets from TintoLocations count from the start of the line,
 * so they are shifted to whole-console offsets. Locations that don't resolve are dropped, and a
 * line with no links yields null.
 */
package tf.bop.tinto.intellij

import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.OpenFileHyperlinkInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/**
 * Turns the file locations that [TintoLocations] finds in console output
 * into hyperlinks.
 *
 * Relative paths resolve against the project base dir. A path that
 * doesn't resolve gets no link instead of a broken one.
 *
 * @param project The project whose console this filters.
 * @param resolve Maps a path to its file.
 */
class TintoConsoleFilter(
    private val project: Project,
    private val resolve: (String) -> VirtualFile? = { defaultResolve(project, it) },
) : Filter {
    override fun applyFilter(
        line: String,
        entireLength: Int,
    ): Filter.Result? {
        // entireLength is the console offset where this line ends, so the line starts that many
        // characters earlier: a 20-character line ending at 120 starts at 100, and a match at 4..9
        // becomes 104..109.
        val start = entireLength - line.length
        val items =
            TintoLocations.find(line).mapNotNull { loc ->
                val file = resolve(loc.path) ?: return@mapNotNull null
                Filter.ResultItem(
                    start + loc.start,
                    start + loc.end,
                    OpenFileHyperlinkInfo(
                        project,
                        file,
                        loc.line - 1,
                        maxOf(loc.column - 1, 0),
                    ),
                )
            }
        return if (items.isEmpty()) null else Filter.Result(items)
    }

    companion object {
        /** Abs path as is, relative one against the project base dir. */
        fun defaultResolve(
            project: Project,
            path: String,
        ): VirtualFile? {
            val io = File(path)
            val abs =
                if (io.isAbsolute) {
                    io
                } else {
                    // Without a base path a relative path has nothing to resolve against, so it
                    // gets no link.
                    File(project.basePath ?: return null, path)
                }
            return LocalFileSystem.getInstance().findFileByIoFile(abs)
        }
    }
}
