/*
 * What the host job tests share: a project in a temporary directory, the host run in-process on it
 * as `stubs/ide` runs it (the plug-in loaded through its plugin.xml), and the files written there.
 */
package tf.bop.tinto.intellij

import host.Host
import host.runCommands
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.io.TempDir

abstract class HostJobs {
    @TempDir
    lateinit var dir: Path

    /** The stand-in tinto of this checkout. */
    protected val tinto: String = Path.of("stubs/bin/tinto").toAbsolutePath().toString()

    /** What the host prints for [args], run in [dir] as its project. */
    protected open fun ide(vararg args: String): String {
        val out = ByteArrayOutputStream()
        val old = System.out
        System.setOut(PrintStream(out, true))
        try {
            runCommands(Host(dir, dir.resolve("config")), args.toList())
        } finally {
            System.setOut(old)
        }
        return out.toString()
    }

    /** Writes [name] in [dir] and gives its path. */
    protected fun file(name: String, text: String = ""): String = Files.writeString(dir.resolve(name), text).toString()

    protected fun assertHas(out: String, vararg parts: String) = parts.forEach { assertTrue(out.contains(it), "$it in\n$out") }
}
