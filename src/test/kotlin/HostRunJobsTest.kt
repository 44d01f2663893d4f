/*
 * Tests the run jobs as the host runs them, through the plug-in as its plugin.xml registers it:
 * run (the configuration type's factory and the producer make the configuration, its editor edits
 * it, its state starts the stand-in tinto, whose output shows with the console filter's links),
 * gutter (the run line marker contributor) and console (the console filter provider). Then the
 * rules of TintoRunCommand: the working directory's fallbacks and the test mode's command line.
 */
package tf.bop.tinto.intellij

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HostRunJobsTest : HostJobs() {
    @Test
    fun `run makes a configuration from a script, edits it, runs tinto with links, and finds it again`() {
        val script = file("hello.to", "#!/usr/bin/env tinto\nprintln(\"hi\")\n")
        // The --args text holds a plain word, a quoted pair and a quoted phrase with escaped
        // quotes; the second run has no --args and must find the configuration the first one made.
        val out = ide("settings", "--tinto", tinto, "+", "run", script, "--args", "a \"b c\" \"say \\\"hi\\\"\"", "+", "run", script)
        // Everything after the first "configuration " is split at the second one, giving each
        // run's part.
        val (first, second) = out.substringAfter("configuration ").split("configuration ")
        // The Program arguments field shows the raw text escaped once more, while the started
        // process gets three separate arguments, the last one being say "hi".
        assertHas(first, "\"hello.to\" (new, Tinto)", "  Program arguments: \"a \\\"b c\\\" \\\"say \\\\\\\"hi\\\\\\\"\\\"\"\n", "  tinto run\n  file: $script:1:1\n")
        // The link spans the script path plus ":1:1", four characters; the working directory is
        // the script's parent, the temporary dir.
        assertHas(first, "    link 16..${16 + script.length + 4} \"$script:1:1\" -> $script:1:1\n", "  argument: a\n  argument: b c\n  argument: say \"hi\"\n  directory: $dir\n")
        assertHas(first, "  Process finished with exit code 0\n")
        // The same name now reports existing, and the stored arguments are run again.
        assertHas(second, "\"hello.to\" (existing, Tinto)", "  argument: b c\n")
    }

    @Test
    fun `run gives a test file tinto test, a file of declarations none, and a blank script path no start`() {
        val test = file("math_test.to", "test \"adds\" {\n  assert(1 == 1)\n}\n")
        val decls = file("decls.to", "fun f() {}\n")
        val script = file("a.to", "println(1)\n")
        // The test file gets the argument x, and the script gets a blank --path, so its check
        // fails and it never starts.
        val out = ide("settings", "--tinto", tinto, "+", "run", test, "--args", "x", "+", "run", decls, "+", "run", script, "--path", " ")
        assertHas(out, "configuration \"tinto test math_test.to\" (new, Tinto)\n  Command: \"Run the tests\"\n", "  tinto test\n  file: $test:1:1\n")
        assertHas(out, "decls.to: no run configuration from this context\n", "check failed: Choose the Tinto script to run\n")
        // Only the test file's run reaches a process, so "Process finished" appears exactly once.
        assertEquals(1, out.split("Process finished").size - 1, out)
    }

    @Test
    fun `run does not start when tinto is missing, with locateTinto's message`() {
        val out = ide("settings", "--tinto", "/nowhere/tinto", "+", "run", file("a.to", "println(1)\n"))
        // The launch error carries the same text locateTinto gives for a set path that is not
        // found.
        assertHas(out, "launch failed: Tinto: the language server did not start: the path of tinto is set to /nowhere/tinto, and")
    }

    @Test
    fun `gutter marks the shebang, else the first statement's first leaf, and each top-level test keyword`() {
        val shebang = file("s.to", "#!/usr/bin/env tinto\nval x = 1\nprintln(x)\n")
        val plain = file("p.to", "fun f() {}\n// note\nval y = 2\nf()\n")
        val tests = file("t_test.to", "fun h() {}\ntest \"a\" {}\n\ntest \"b\" {\n  h()\n}\n")
        // d.to holds only a declaration, so it gets no marker at all.
        val out = ide("gutter", shebang, "+", "gutter", plain, "+", "gutter", tests, "+", "gutter", file("d.to", "fun f() {}\n"))
        val run = "RunConfigurations.TestState.Run"
        // Opening a file without tinto on the PATH also shows the language server's notification.
        val markers = out.lines().filter { it.firstOrNull()?.isDigit() == true || it.endsWith("no run markers") }
        assertEquals("1:1 \"#!/usr/bin/env tinto\" $run\n4:1 \"f\" $run\n2:1 \"test\" ${run}_run\n4:1 \"test\" ${run}_run\nd.to: no run markers", markers.joinToString("\n"), out)
    }

    @Test
    fun `console links existing files at their line and column, relative ones against the project`() {
        file("a.to", "")
        // a.to exists and missing.to does not, so missing.to gets no link, and a.to:2 and the
        // absolute a.to:10 get column 1.
        val out = ide("console", "at a.to:3:5 and $dir/a.to:10\nmissing.to:1:1 a.to:2")
        // Link offsets count in the input text: "a.to:3:5" sits at 3..11; after " and ", the
        // absolute path starts at 16 and ends at 16 + d + 8 = d + 24; the second line starts at d
        // + 25, and a.to:2 follows 15 characters later, at d + 40.
        val d = dir.toString().length
        assertEquals(
            "  at a.to:3:5 and $dir/a.to:10\n    link 3..11 \"a.to:3:5\" -> $dir/a.to:3:5\n" +
                "    link 16..${d + 24} \"$dir/a.to:10\" -> $dir/a.to:10:1\n" +
                "  missing.to:1:1 a.to:2\n    link ${d + 40}..${d + 46} \"a.to:2\" -> $dir/a.to:2:1\n",
            out,
        )
    }

    @Test
    fun `TintoRunCommand takes the explicit directory, else the path's parent, else none, and drops arguments in test mode`() {
        val found = Found("/bin/tinto", emptyMap())
        fun line(settings: TintoRunSettings) = TintoRunCommand.commandLine(settings, found, null)
        // An explicit working directory wins over the script's parent.
        assertEquals(File("work"), line(TintoRunSettings(TintoRunMode.RUN, "scripts/a.to", "", "work")).workDirectory)
        assertEquals(File("scripts"), line(TintoRunSettings(TintoRunMode.RUN, "scripts/a.to")).workDirectory)
        // A bare file name has no parent, so no directory is set.
        assertEquals(null, line(TintoRunSettings(TintoRunMode.RUN, "a.to")).workDirectory)
        // In test mode the argument x is dropped, and a blank path drops the file too.
        assertEquals(listOf("/bin/tinto", "test", "t_test.to"), line(TintoRunSettings(TintoRunMode.TEST, "t_test.to", "x")).commandLineList)
        assertEquals(listOf("/bin/tinto", "test"), line(TintoRunSettings(TintoRunMode.TEST, "")).commandLineList)
    }
}
