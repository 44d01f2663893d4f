/*
 * Keeps the two configured paths in one application-wide persistent state object. The platform
 * loads it from and saves it to the named storage file.
 *
 * Reads and writes the saved paths through the TintoSettings service, and turns a TintoPaths plus
 * explicit environment values into a Found or a Missing result. locateTinto tries its cases in
 * order: a blank setting searches the PATH for `tinto`, and a bare name searches the PATH for that
 * name. Anything else is home-expanded, resolved against the project directory when relative,
 * normalised, and checked to be an executable regular file. The Go setting only becomes a TINTO_GO
 * environment entry in Found results. Every Missing carries a user-facing message and, for PATH
 * searches, the PATH that was searched.
 */
package tf.bop.tinto.intellij

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path

/**
 * The configured paths of `tinto` and its Go toolchain. Paths are IDE-wide, so this is application level:
 * stored in `tinto.xml`.
 */
@Service(Service.Level.APP)
@State(name = "Tinto", storages = [Storage("tinto.xml")])
class TintoSettings : SimplePersistentStateComponent<TintoSettings.Paths>(Paths()) {
    /**
     * The mutable state the component exposes through `state`. The string delegates are what the
     * platform reads and writes.
     */
    class Paths : BaseState() {
        /** `tinto` itself. Blank means "find it on the PATH". */
        var tinto by string("")

        /** Tinto's Go toolchain. Blank means none is set. */
        var go by string("")
    }
}

/** Where the Tinto settings page is, as shown to the user. */
const val SETTINGS_PLACE = "Settings | Tools | Tinto"

/**
 * What is currently saved; blank where nothing is saved. Does **not** fall back to a PATH search.
 * When there is no application, it is blank.
 */
fun currentPaths(): TintoPaths {
    val application = ApplicationManager.getApplication() ?: return TintoPaths()
    val state = application.service<TintoSettings>().state
    // The state's string properties can be null, so orEmpty maps null to blank.
    return TintoPaths(tinto = state.tinto.orEmpty(), go = state.go.orEmpty())
}

/**
 * Writes straight into the live state object. Unlike currentPaths, it does not check that an
 * application exists.
 */
fun storePaths(paths: TintoPaths) {
    val state = service<TintoSettings>().state
    state.tinto = paths.tinto
    state.go = paths.go
}

/**
 * With home `/home/u`, `~/bin/tinto` becomes `/home/u/bin/tinto`, and `~` alone becomes `/home/u`.
 * A form like `~other/x` is returned unchanged.
 */
private fun expandHome(path: String, home: String): String = when {
    path == "~" -> home
    path.startsWith("~/") -> Path.of(home, path.substring(2)).toString()
    else -> path
}

/**
 * Both checks are needed, because a directory can carry the executable flag but is not a regular
 * file.
 */
private fun isExecutable(file: Path): Boolean = Files.isRegularFile(file) && Files.isExecutable(file)

/**
 * The first executable [name] in [searchPath]; on Windows `name.exe` is tried before [name].
 */
private fun search(name: String, searchPath: String?, windows: Boolean): Path? {
    // With windows true, `tinto` gives the candidates [`tinto.exe`, `tinto`]. `tinto.EXE` gives
    // only itself, since the suffix test ignores case.
    val names = if (windows && !name.endsWith(".exe", ignoreCase = true)) listOf("$name.exe", name) else listOf(name)
    // A null PATH becomes empty, and empty entries from `::` or a trailing separator are dropped,
    // so no directories means a null result.
    return (searchPath ?: "")
        .split(if (windows) ';' else ':')
        .filter { it.isNotEmpty() }
        .firstNotNullOfOrNull { directory ->
            names.firstNotNullOfOrNull { candidate ->
                val candidatePath = try {
                    Path.of(directory, candidate)
                } catch (e: InvalidPathException) {
                    // A directory and name that Path.of rejects only skips that candidate; the
                    // search carries on.
                    return@firstNotNullOfOrNull null
                }
                // The hit is made absolute and normalised, so a relative PATH entry yields a full
                // path against the working directory.
                candidatePath.takeIf { isExecutable(it) }?.toAbsolutePath()?.normalize()
            }
        }
}

/**
 * Pure path resolution.
 *
 * Every value is explicit, which makes this a plain function of its arguments:
 * - [searchPath] is the `PATH` the resolution searches; a `null` one finds nothing.
 * - [projectDirectory] is the directory a relative setting resolves against (the project); `null` means
 *   there is none, so any relative setting fails.
 * - [home] expands a leading `~`.
 * - [windows] decides the PATH separator and the `.exe` suffix.
 */
fun locateTinto(
    paths: TintoPaths,
    searchPath: String?,
    home: String,
    projectDirectory: String?,
    windows: Boolean = System.getProperty("os.name").startsWith("Windows"),
): Located {
    val go = paths.go.orEmpty().trim()
    // A blank Go setting adds no variable. A set one is home-expanded but not resolved against the
    // project.
    val environment = if (go.isEmpty()) emptyMap() else mapOf("TINTO_GO" to expandHome(go, home))
    // The searched PATH is part of the failure either way, so it is computed once.
    val searched = "PATH searched: ${searchPath ?: ""}"

    val setting = paths.tinto.orEmpty().trim()
    if (setting.isEmpty()) {
        // Missing gets the message and the searched PATH.
        val found = search("tinto", searchPath, windows)
            ?: return Missing(
                "Tinto: the language server did not start: no executable \"tinto\" was found on the PATH " +
                    "the IDE sees. Install tinto, or set its path in Settings | Tools | Tinto.",
                searched,
            )
        return Found(found.toString(), environment)
    }

    // A bare name is searched on the PATH; a path is used as given.
    if (!setting.startsWith("~") && setting.none { it == '/' || it == '\\' }) {
        val found = search(setting, searchPath, windows)
            ?: return Missing(
                "Tinto: the language server did not start: the path of tinto is set to $setting, " +
                    "and no executable of that name was found on the PATH. Set the path of tinto in " +
                    "Settings | Tools | Tinto, or clear it to use tinto from the PATH.",
                searched,
            )
        return Found(found.toString(), environment)
    }

    val configured = try {
        Path.of(expandHome(setting, home))
    } catch (e: InvalidPathException) {
        return Missing(
            "Tinto: the language server did not start: the path of tinto is set to $setting, which is " +
                "not a path. Set the path of tinto in Settings | Tools | Tinto, or clear it to use tinto " +
                "from the PATH.",
            "",
        )
    }
    // Normalisation applies to both branches. A relative `bin/tinto` with project directory `/p`
    // becomes `/p/bin/tinto`, and `..` segments are folded away.
    val resolved = if (configured.isAbsolute) {
        configured
    } else {
        projectDirectory?.let { Path.of(it).resolve(configured) }
            ?: return Missing(
                "Tinto: the language server did not start: the path of tinto is set to the relative path " +
                    "$setting, and the project has no directory to resolve it against. Set the path of " +
                    "tinto in Settings | Tools | Tinto, or clear it to use tinto from the PATH.",
                "",
            )
    }.normalize()
    // Checked only after resolution, so the message names the resolved path and not only the raw
    // setting.
    if (!isExecutable(resolved)) {
        return Missing(
            "Tinto: the language server did not start: the path of tinto is set to $setting, and " +
                "$resolved is not an executable file. Set the path of tinto in Settings | Tools | Tinto, " +
                "or clear it to use tinto from the PATH.",
            "",
        )
    }
    return Found(resolved.toString(), environment)
}
