/*
 * Tests the settings and language server jobs as the host runs them, through the plug-in as its
 * plugin.xml registers it: settings (stored, and seen by a later host), open (the server started
 * with the stand-in tinto, or the notification once per problem), the restart on apply, highlight
 * hiding parser errors while the server runs, and lsp (the customization's answers). Then the
 * rules of locateTinto, case by case.
 */
package tf.bop.tinto.intellij

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test

/**
 * Every test calls ide from HostJobs, which builds a new Host on the same temporary directory and
 * its config folder for each call, so settings stored by one call are read by the next; jobs
 * joined by "+" run in one host, in order.
 */
class HostLspJobsTest : HostJobs() {
    @Test
    fun `settings stores the trimmed fields in tinto_xml, and a later host reads them back`() {
        // The tinto value has spaces around it and go is empty, so the stored line shows the
        // trimmed path and an empty go string; no client runs yet, so none is restarted.
        val out = ide("settings", "--tinto", "  /opt/tinto/bin/tinto ", "--go", "")
        assertTrue(out.contains("page: Settings | Tools | Tinto (Tinto)\n"), out)
        assertTrue(out.contains("modified: true\nstored in tinto.xml: go \"\", tinto \"/opt/tinto/bin/tinto\"\nclients restarted: none\n"), out)
        // A second ide call has a fresh Host, so the fields it shows can only come from what the
        // first call stored; with no flags given, nothing is modified.
        val later = ide("settings")
        assertTrue(later.contains("  \"tinto executable:\" \"/opt/tinto/bin/tinto\"\n  \"go executable:\" \"\"\nmodified: false\n"), later)
        // currentPaths in the test's own process gives the same pair the host stored.
        assertEquals(TintoPaths("/opt/tinto/bin/tinto", ""), currentPaths())
    }

    @Test
    fun `open starts tinto lsp with TINTO_GO for a Tinto file, and nothing for another file`() {
        val a = file("a.to")
        val notes = file("notes.txt")
        // The settings apply first; then a.to is opened twice and notes.txt once, so the second
        // open of a.to must report no new server and the .txt file never gets one.
        val out = ide("settings", "--tinto", tinto, "--go", "~/go/bin/go", "+", "open", a, "+", "open", a, "+", "open", notes)
        // The leading ~ of the Go setting is expanded against user.home, so TINTO_GO is expected
        // as that home plus go/bin/go.
        val go = Path.of(System.getProperty("user.home"), "go/bin/go")
        assertTrue(
            out.contains(
                "a.to: language server started: $tinto lsp\n  environment added: TINTO_GO=$go\n  state: Running\n" +
                    "  widget item: icon /icons/tinto.svg, settings page tf.bop.tinto.intellij.TintoConfigurable\n" +
                    "a.to: no language server started\nnotes.txt: no language server started\n",
            ),
            out,
        )
    }

    @Test
    fun `a missing tinto is notified once per problem, with an action that opens its settings page`() {
        val a = file("a.to")
        // Two missing paths, each followed by two opens: exactly two notifications means a
        // repeated open with the same problem adds none, while a new path gives a new one.
        val out = ide(
            "settings", "--tinto", "$dir/none", "+", "open", a, "+", "open", a,
            "+", "settings", "--tinto", "$dir/other", "+", "open", a, "+", "open", a,
        )
        // The group captures the text after "Tinto: " on each ERROR notification line, in output
        // order.
        val notifications = Regex("notification \\[Tinto] ERROR: Tinto: (.*)\n").findAll(out).map { it.groupValues[1] }.toList()
        assertEquals(2, notifications.size, out)
        assertTrue(notifications[0].contains("$dir/none is not an executable file") && notifications[1].contains("$dir/other"), out)
        assertTrue(out.contains("  action: Set the path of tinto\n  running the action: Settings dialog opened on Settings | Tools | Tinto"), out)
        // Neither path exists, so no open in this run may start a server.
        assertTrue(!out.contains("language server started:"), out)
    }

    @Test
    fun `applying the settings restarts the running client with the new path`() {
        val other = dir.resolve("tinto2")
        // The copy is made executable so it counts as tinto; ./tinto2 is relative and resolves
        // under the project directory, which gives the other path in the restart line, with no
        // environment since no Go path is set.
        Files.copy(Path.of(tinto), other).toFile().setExecutable(true)
        val out = ide("settings", "--tinto", tinto, "+", "open", file("a.to"), "+", "settings", "--tinto", "./tinto2")
        assertTrue(out.contains("a.to: language server started: $tinto lsp\n"), out)
        assertTrue(out.contains("client restarted: $other lsp, environment added: none (Running)\n"), out)
    }

    @Test
    fun `highlight shows parser errors until a Tinto client runs, then hides them`() {
        val c = file("c.to", "val bad = 1 § 2\n")
        val out = ide("settings", "--tinto", "$dir/none", "+", "highlight", c, "+", "settings", "--tinto", tinto, "+", "highlight", c)
        // Splitting at "errors:\n" and dropping the head leaves one chunk per highlight run, each
        // cut at the next "page:", so an empty chunk means no errors were listed.
        val errors = out.split("errors:\n").drop(1).map { it.substringBefore("page:") }
        // Column 13 is the § in "val bad = 1 § 2": the characters before it take columns 1 to 12.
        assertEquals(listOf("  1:13 unexpected character '§'\n", ""), errors, out)
    }

    @Test
    fun `lsp gives the customization's answers, a token's colour and an inlay hint padded once`() {
        val a = file("a.to")
        val notes = file("notes.txt")
        // Three lsp runs: a.to with a method declaration token and an inlay hint, notes.txt with a
        // keyword receiver token, then a.to again with a bare keyword, whose answer ends the
        // output.
        val out = ide(
            "settings", "--tinto", tinto, "+", "lsp", a, "--token", "method", "declaration", "--inlay", "Int", "true", "null",
            "+", "lsp", notes, "--token", "keyword", "receiver", "+", "lsp", a, "--token", "keyword",
        )
        // Splitting at both headers gives four pieces; dropping the preamble and taking two leaves
        // the first a.to run and the notes.txt run, while the second a.to run is checked through
        // out.endsWith.
        val (forTinto, forText) = out.split("for a.to:\n", "for notes.txt:\n").drop(1)
        // Each of these features must be on for the Tinto file and off for the text file.
        for (answer in listOf("formatting by the server alone", "semantic tokens asked", "rename run", "document highlights asked", "code actions run", "inlay hints asked", "selection ranges asked")) {
            assertTrue(forTinto.contains("  $answer: true\n") && forText.contains("  $answer: false\n"), "$answer in\n$out")
        }
        // Folding and document symbols stay off even for a Tinto file, while the next three
        // features keep their default handling.
        assertTrue(forTinto.contains("  folding ranges asked: never\n  document symbols in the structure view: false, in the breadcrumbs: false\n"), forTinto)
        assertTrue(forTinto.contains("  signature help: default\n  type definition: default\n  workspace symbols: default\n"), forTinto)
        assertTrue(forTinto.contains("  semantic token method declaration: TINTO_FUNCTION_DECLARATION\n"), forTinto)
        // Left padding true puts one thin space before the label and right null adds none; asking
        // again gives the same label, so the padding is not added twice.
        assertTrue(forTinto.contains("  inlay hint \"Int\" padding left true, right null: shown as \"\\u2009Int\"; asked again: shown as \"\\u2009Int\"\n"), forTinto)
        assertTrue(forText.contains("  semantic token keyword receiver: TINTO_RECEIVER\n"), forText)
        // A keyword with no modifier gets no colour for a Tinto file.
        assertTrue(out.endsWith("  semantic token keyword: no colour\n"), out)
    }

    /**
     * These call locateTinto directly, passing the search path, home, project directory and
     * Windows flag instead of taking them from the machine.
     */
    @Nested
    inner class LocateTinto {
        /**
         * A fixed home that is never created, so expanding ~ against it is text alone.
         */
        private val home = "/home/u"

        /** An executable file at [path] under [dir], its directories made. */
        private fun executable(path: String): Path {
            val file = dir.resolve(path)
            Files.createDirectories(file.parent)
            Files.writeString(file, "#!/bin/sh\n").toFile().setExecutable(true)
            return file
        }

        /**
         * The project directory is the temporary dir, and a null searchPath stands for an unset
         * PATH.
         */
        private fun locate(setting: String, searchPath: String?, go: String = "", windows: Boolean = false) =
            locateTinto(TintoPaths(setting, go), searchPath, home, dir.toString(), windows)

        @Test
        fun `a blank setting takes the first executable tinto on the PATH, or names the PATH searched`() {
            Files.createDirectories(dir.resolve("a"))
            Files.writeString(dir.resolve("a/tinto"), "")
            val found = executable("b/tinto")
            // The setting is blank, so the PATH is searched; neither its empty entries nor the
            // non-executable a/tinto stop the search, which ends at b/tinto.
            assertEquals(Found(found.toString(), emptyMap()), locate("  ", "::$dir/a:$dir/b:"))
            val missing = locate("", "$dir/a") as Missing
            assertTrue(missing.message.contains("no executable \"tinto\" was found on the PATH"), missing.message)
            assertEquals("PATH searched: $dir/a", missing.detail)
            // With no PATH at all, the detail still names the PATH, with nothing after it.
            assertEquals("PATH searched: ", (locate("", null) as Missing).detail)
        }

        @Test
        fun `a bare name is searched on the PATH`() {
            val found = executable("b/mytinto")
            // The spaces around the name are trimmed before the PATH search.
            assertEquals(Found(found.toString(), emptyMap()), locate(" mytinto ", "$dir/b"))
            val missing = locate("othertinto", "$dir/b") as Missing
            assertTrue(missing.message.contains("set to othertinto, and no executable of that name was found on the PATH"), missing.message)
            assertEquals("PATH searched: $dir/b", missing.detail)
        }

        @Test
        fun `a tilde path is under home, a relative one under the project, normalised`() {
            val found = executable("bin/tinto")
            // The . and .. segments are normalised away and the relative path resolves under the
            // project directory.
            assertEquals(Found(found.toString(), emptyMap()), locate("bin/../bin/./tinto", null))
            // Here dir is passed as home and the project directory is null, so ~/bin/tinto still
            // finds the same file.
            assertEquals(Found(found.toString(), emptyMap()), locateTinto(TintoPaths("~/bin/tinto"), null, dir.toString(), null))
            // With a null project directory, a relative setting has nothing to resolve against.
            val missing = locateTinto(TintoPaths("bin/tinto"), null, home, null) as Missing
            assertTrue(missing.message.contains("the project has no directory to resolve it against"), missing.message)
        }

        @Test
        fun `a file that is not executable, or a directory, is not tinto`() {
            Files.writeString(dir.resolve("plain"), "")
            Files.createDirectories(dir.resolve("folder"))
            for (setting in listOf("plain", "folder")) {
                // A file without the executable bit and a directory fail alike, with an empty
                // detail since no PATH was searched.
                val missing = locate("./$setting", null) as Missing
                assertTrue(missing.message.contains("set to ./$setting, and $dir/$setting is not an executable file"), missing.message)
                assertEquals("", missing.detail)
            }
        }

        @Test
        fun `a setting that is not a path says so`() {
            // A NUL character inside the setting makes it no path at all.
            val missing = locate("/bin/ti\u0000nto", null) as Missing
            assertTrue(missing.message.contains("which is not a path"), missing.message)
        }

        @Test
        fun `on Windows the PATH splits at semicolons and tinto_exe comes before tinto`() {
            executable("a/tinto")
            val exe = executable("a/tinto.exe")
            // Both a/tinto and a/tinto.exe are executable and the missing dir/none entry comes
            // first; the .exe file is chosen.
            assertEquals(Found(exe.toString(), emptyMap()), locate("", "$dir/none;$dir/a", windows = true))
        }

        @Test
        fun `the Go setting becomes TINTO_GO, home-expanded, only when set`() {
            val found = executable("bin/tinto").toString()
            // The Go setting is trimmed and a leading ~ becomes the fixed home /home/u; a path
            // without ~ is kept as given, and a blank one adds no variable.
            assertEquals(Found(found, mapOf("TINTO_GO" to "/home/u/go/bin/go")), locate("bin/tinto", null, go = " ~/go/bin/go "))
            assertEquals(Found(found, mapOf("TINTO_GO" to "go/bin/go")), locate("bin/tinto", null, go = "go/bin/go"))
            assertEquals(Found(found, emptyMap()), locate("bin/tinto", null, go = " "))
        }
    }
}
