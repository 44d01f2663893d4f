/*
 * Tests the file type and syntax jobs as the host runs them, through the plug-in as its plugin.xml
 * registers it: filetype, highlight (with the highlight error filter letting parser errors through
 * while no language server runs), colors and tree.
 */
package tf.bop.tinto.intellij

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Each test makes its files with file, runs one or more jobs through ide with "+" between them so
 * that one output holds every job's report, then looks for lines in that text rather than matching
 * it whole.
 */
class HostSyntaxJobsTest : HostJobs() {
    @Test
    fun `filetype knows a_to and a tinto shebang, and not tintox or a text file`() {
        val a = file("a.to", "")
        val script = file("script", "#!/usr/bin/env tinto\n")
        // The tintox shebang starts with "tinto" too, so this line fails if the detector matches a
        // prefix instead of the whole interpreter name.
        val other = file("other", "#!/bin/tintox\n")
        val notes = file("notes.txt", "notes\n")
        val out = ide("filetype", a, "+", "filetype", script, "+", "filetype", other, "+", "filetype", notes)
        assertTrue(out.contains("a.to: Tinto (extension to)"), out)
        assertTrue(out.contains("script: Tinto (detector TintoScriptDetector)"), out)
        assertTrue(out.contains("other: no registered file type"), out)
        assertTrue(out.contains("notes.txt: no registered file type"), out)
    }

    @Test
    fun `highlight gives the highlighter's keys, then the annotator's, then the parser errors`() {
        val b = file(
            "b.to",
            "import go 'strings' as str\nstruct P {\n  x: int\n  fun f(o: P) -> int => this.x\n}\n" +
                "fun g(n: int) {\n  val t = \"a\\n\${n}\"\n  println(t)\n  h(m: n)\n}\nval bad = 1 § 2\n",
        )
        // A tinto that cannot be found, so no language server runs even with tinto on the PATH.
        val (tokens, rest) = ide("settings", "--tinto", "$dir/none", "+", "highlight", b).split("annotators:\n")
        // The highlight output comes in three sections: highlighter tokens, then "annotators:",
        // then "errors:". The destructuring throws if either header is missing, so a missing
        // section fails the test.
        val (annotations, errors) = rest.split("errors:\n")
        // Token entries carry no position, and their text is quoted with backslashes doubled, so
        // the two-character escape \n is matched as \\n.
        for (expected in listOf(
            "\"import\" TINTO_KEYWORD", "\"go\" TINTO_CONTEXTUAL_KEYWORD", "\"strings\" TINTO_STRING",
            "\"\\\\n\" TINTO_VALID_ESCAPE", "\"\${\" TINTO_INTERPOLATION", "\"this\" TINTO_RECEIVER", "\"int\" TINTO_BUILTIN_TYPE",
        )) assertTrue(tokens.contains(expected), "$expected in\n$tokens")
        // Annotator entries carry 1-based line:column. For example, in "  fun f(o: P) -> int =>
        // this.x" the x after "this." is at column 30.
        for (expected in listOf(
            "4:7 \"f\" TINTO_FUNCTION_DECLARATION", "4:9 \"o\" TINTO_PARAMETER", "4:12 \"P\" TINTO_TYPE_REFERENCE",
            "4:30 \"x\" TINTO_FIELD", "7:7 \"t\" TINTO_LOCAL_VARIABLE", "8:3 \"println\" TINTO_BUILTIN_FUNCTION",
            "9:3 \"h\" TINTO_FUNCTION_CALL", "9:5 \"m\" TINTO_NAMED_ARGUMENT",
        )) assertTrue(annotations.contains(expected), "$expected in\n$annotations")
        // This is an exact match, so it also proves that no other parser error is reported.
        assertEquals("  11:13 unexpected character '§'\n", errors)
    }

    @Test
    fun `colors shows the page, its descriptors, and the demo untagged, tagged and highlighted`() {
        val out = ide("colors")
        assertTrue(out.startsWith("page: Tinto\n"), out)
        assertTrue(out.contains("  Declarations//Function: TINTO_FUNCTION_DECLARATION\n"), out)
        // The demo section, between "demo:" and "tags:", must show the sample with its tag markup
        // removed, while the tags section lists each tagged range with its key.
        val demo = out.substringAfter("demo:\n").substringBefore("tags:\n")
        assertTrue(demo.contains("  struct Point {\n") && !demo.contains("<decl>"), demo)
        assertTrue(out.contains("6:8 \"Point\" <decl> TINTO_TYPE_DECLARATION\n"), out)
        assertTrue(out.substringAfter("highlighted:\n").startsWith("  1:1 \"#!/usr/bin/env tinto\" TINTO_LINE_COMMENT\n"), out)
    }

    @Test
    fun `tree shows the parser's messages for an unclosed paren, a late use and a struct in a block`() {
        val paren = file("paren.to", "fun f(a: int {\n}\n")
        val use = file("use.to", "import std.log\nuse 'x'\n")
        val nested = file("nested.to", "fun f() {\n  struct S {}\n}\n")
        val out = ide("tree", paren, "+", "tree", use, "+", "tree", nested)
        assertTrue(out.contains("  FUN_DECL 1:1..2:2 declaration \"f\"\n"), out)
        assertTrue(out.contains("ERROR 1:6: `(` is never closed\n"), out)
        assertTrue(out.contains("ERROR 2:1: `use` must come before every import, declaration and statement\n"), out)
        // The nested struct starts after two spaces, hence column 3.
        assertTrue(out.contains("ERROR 2:3: a declaration is not allowed inside a block; only `val`, `var` and `let` are\n"), out)
    }
}
