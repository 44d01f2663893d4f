/*
 * Tests the typing-aid jobs as the host runs them, through the plug-in as its plugin.xml registers
 * it (enter, type, comment, codestyle, template), then TintoIndenter's rules where a fault could
 * hide: bracket frames, else under its if, case arms, continuation lines, a closer at line start
 * and comment lines.
 */
package tf.bop.tinto.intellij

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The first seven tests drive the typing jobs through ide and check the printed lines. Jobs on the
 * same file see the edits of the jobs before them, so each later caret position counts the text
 * already inserted. The remaining tests call TintoIndenter directly through indent.
 */
class HostTypingJobsTest : HostJobs() {
    @Test
    fun `enter indents the new line, splits a brace pair and aligns else with its if`() {
        val braces = file("braces.to", "fun g() {}\n")
        val body = file("body.to", "fun h(x: bool) {\n\tif (x)\n}\n")
        val otherwise = file("otherwise.to", "fun k(x: bool) {\n\tif (x) {\n\t\ta()\n\t} else {\n\t}\n}\n")
        // Each caret is line:column. In braces, 1:10 falls between { and }. In body, 2:8 is the
        // end of "\tif (x)". In otherwise, 4:4 is just before "else".
        val out = ide("enter", braces, "1:10", "+", "enter", body, "2:8", "+", "enter", otherwise, "4:4")
        assertHas(out, "closer split off by TintoEnterBetweenBracesDelegate", "  2 \"\\t<caret>\"\n  3 \"}\"\n")
        assertHas(out, "indent \"\\t\\t\" from TintoLineIndentProvider", "  3 \"\\t\\t<caret>\"\n")
        assertHas(out, "  5 \"\\t<caret>else {\"\n")
    }

    @Test
    fun `type pops up completion after this- and reindents a finished leader`() {
        val t = file("t.to", "fun f() {\n\tval a = this\n\tif (a) {\n\t\t\t\n\t\t\twhere\n}\n")
        val out = ide("type", t, "2:14", "->", "+", "type", t, "4:4", "}", "+", "type", t, "5:4", "else")
        assertHas(out, "completion popup scheduled at 2:15 before '>'")
        assertHas(out, "  4 \"\\t}\"\n", "  5 \"\\t\\t\\telse<caret>where\"\n")
    }

    @Test
    fun `type pairs a bracket before a closer or blank, not before a word, and types over its closer`() {
        val t = file("t.to", "fun f() {\n\tg(a, b)\n\tval y = \n\tval s = \"\n}\n")
        val out = ide(
            "type", t, "2:5", "(", "+", "type", t, "2:9", "(", "+", "type", t, "3:10", "g(1) [a[0]]", "+", "type", t, "4:11", "\${n}",
        )
        assertHas(out, "  2 \"\\tg(a(), (<caret>b)\"\n", "  3 \"\\tval y = g(1) [a[0]]<caret>\"\n", "  4 \"\\tval s = \\\"\${n}<caret>\"\n")
    }

    @Test
    fun `type pairs a quote, steps over its closer, and pairs none before a word`() {
        val t = file("t.to", "fun f() {\n\tval s = \n\tval g = abc\n}\n")
        // Typing both quotes of "hi" leaves exactly two: the first is paired and the second steps
        // over the partner.
        val out = ide("type", t, "2:10", "\"hi\"", "+", "type", t, "3:10", "\"")
        assertHas(out, "  2 \"\\tval s = \\\"hi\\\"<caret>\"\n", "  3 \"\\tval g = \\\"<caret>abc\"\n")
    }

    @Test
    fun `comment toggles a line comment and a block comment`() {
        val c = file("c.to", "fun f() {\n\tg(x)\n}\n")
        val out = ide("comment", c, "2", "+", "comment", c, "2", "+", "comment", c, "2:2", "2:6", "+", "comment", c, "2:2", "2:10")
        assertHas(out, "line 2: commented with \"//\"\n  1 \"fun f() {\"\n  2 \"//\\tg(x)\"\n")
        assertHas(out, "line 2: uncommented with \"//\"\n  1 \"fun f() {\"\n  2 \"\\tg(x)\"\n")
        assertHas(out, "  2 \"\\t/*g(x)*/\"\n")
        assertTrue(out.endsWith("uncommented with \"/*\" \"*/\"\n  1 \"fun f() {\"\n  2 \"\\tg(x)\"\n  3 \"}\"\n"), out)
    }

    @Test
    fun `codestyle applies tabs and sizes of 2, and shows the sample`() {
        // The report lists only the settings the provider changes, each as the platform default
        // followed by the Tinto value.
        assertHas(
            ide("codestyle"), "Tinto (TintoCodeStyleSettingsProvider):\n  USE_TAB_CHARACTER: false -> true\n  TAB_SIZE: 4 -> 2\n" +
                "  INDENT_SIZE: 4 -> 2\n  CONTINUATION_INDENT_SIZE: 8 -> 2\n", "    \"\\tprintln('hello')\"\n",
        )
    }

    @Test
    fun `template applies in code, not in a comment, a string or on an interpolation's dollar`() {
        // 1:1 is plain code, 1:10 is the a inside the string, 1:12 is the interpolation's $, and
        // 1:18 lies inside the line comment after //.
        val m = file("m.to", "val s = \"a \$b\" // c\n")
        val out = ide("template", m, "1:1", "+", "template", m, "1:10", "+", "template", m, "1:12", "+", "template", m, "1:18")
        // Only lines that mention templates are kept, so this list holds one verdict per template
        // job, in job order.
        assertEquals(listOf("apply", "do not apply", "do not apply", "do not apply"),
            out.lines().filter { "templates" in it }.map { it.substringAfter("Tinto templates ") }, out)
    }

    /** The indenter's answer for the line where `|` stands in [text]. */
    private fun indent(text: String): String? = TintoIndenter.indentText(text.replace("|", ""), text.indexOf('|'))

    @Test
    fun `frames give items their opener's indent plus one unit`() {
        assertEquals("\t\t", indent("fun f() {\n\tg(a,\n|b)\n}\n"))
        assertEquals("\t\t", indent("val x = [\n\t{\n|"))
        assertEquals("\t", indent("fun f() {\n\tg(a)\n|\n}\n"))
    }

    @Test
    fun `else aligns with its own if`() {
        assertEquals("\t", indent("fun f() {\n\tif (a)\n\t\tb()\n|else c()\n}\n"))
        val nested = "fun f() {\n\tif (a)\n\t\tif (b)\n\t\t\tx()\n"
        // With two open ifs, the first else pairs with the inner one, at two tabs. Once that if
        // has its else, a further else pairs with the outer if, at one tab.
        assertEquals("\t\t", indent("$nested|else y()\n}\n"))
        assertEquals("\t", indent("$nested\t\telse y()\n|else z()\n}\n"))
    }

    @Test
    fun `case arms indent under their case, and a case stays at content`() {
        val arms = "fun f() {\n\tx match {\n\t\tcase 1 =>\n"
        assertEquals("\t\t\t", indent("$arms|a()\n"))
        // A new case goes back to its sibling's column rather than staying under the previous
        // arm's body.
        assertEquals("\t\t", indent("$arms\t\t\ta()\n|case 2 => b()\n"))
    }

    @Test
    fun `continuation lines go one unit past their item`() {
        assertEquals("\t\t", indent("fun f() {\n\tval x = 1 +\n|2\n}\n"))
        // A line starting with a dot continues the previous line, just as a line following a
        // trailing + does.
        assertEquals("\t\t", indent("fun f() {\n\tval x = a\n|.b()\n}\n"))
    }

    @Test
    fun `a closer at line start aligns with its opener's line`() {
        // Here the paren of g( is already closed on the line "\t\ta)", so the brace closes the
        // function and aligns with its unindented opener.
        assertEquals("", indent("fun f() {\n\tg(\n\t\ta)\n|}\n"))
        assertEquals("\t", indent("fun f() {\n\tval x = [\n\t\t1,\n|]\n}\n"))
    }

    @Test
    fun `a comment line is indented like the code after it, but as content before a closer`() {
        assertEquals("\t", indent("fun f() {\n|// c\n\tg()\n}\n"))
        // Before a closer, a comment takes the content indent of one tab rather than the closer's
        // empty indent.
        assertEquals("\t", indent("fun f() {\n\tg()\n|// c\n}\n"))
    }
}
