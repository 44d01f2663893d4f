/*
 * Tests TintoParsing through TintoParserDefinition: the colour settings page's demo text parses
 * into the declarations its tags name with one error, at its bad character, and rules that the
 * syntax job's tests do not reach give their messages.
 */
package tf.bop.tinto.intellij

import com.intellij.psi.PsiErrorElement
import com.intellij.psi.impl.PsiFiles
import host.walk
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * parse builds a PSI file straight from TintoParserDefinition without a host. errors collects
 * every PsiErrorElement in it.
 */
class TintoParserTest {
    private fun parse(text: String) = PsiFiles.parse(TintoParserDefinition(), "test.to", text, null, null)

    private fun errors(text: String) = parse(text).walk().filterIsInstance<PsiErrorElement>().toList()

    @Test
    fun `the demo parses into its declarations with one error, at its bad character`() {
        // This is the same tag stripping as in the lexer test, without recording ranges.
        val demo = TintoColorSettingsPage.DEMO.replace(Regex("</?[a-z]+>"), "")
        val file = parse(demo)
        // The parsed file's text must equal the input, so the parser drops nothing.
        assertEquals(demo, file.text)
        val names = file.walk().filterIsInstance<TintoDeclaration>().map { it.name }.toList()
        val declared = listOf(
            "Point", "x", "y", "dist", "o", "Shape", "area", "Color", "Red", "Green", "Rgb", "r", "g", "b",
            "Counter", "count", "bump", "greet", "name", "times", "total", "text", "pattern", "flags",
            "ready", "Id", "Bite", "type", "id", "bites", "first", "broken",
        )
        // containsAll allows names beyond the listed ones, and the failure message shows which
        // listed names are missing.
        assertTrue(names.containsAll(declared), "missing ${declared - names.toSet()}")
        val errors = errors(demo)
        // The error start offsets must be exactly one, the § position, and the descriptions are
        // printed if this fails.
        assertEquals(listOf(demo.indexOf('§')), errors.map { it.textRange.startOffset }, errors.map { it.errorDescription }.toString())
        assertEquals("unexpected character '§'", errors.single().errorDescription)
    }

    @Test
    fun `a late namespace line, an infix top-level function, a function without a body and a function literal without parameters are reported`() {
        val cases = mapOf(
            "val x = 1\nnamespace app\n" to "a `namespace` line must be the first line of its file",
            "infix fun g(a: int) {}\n" to "modifier `infix` is not allowed on a top-level function; `infix` needs a receiver, so only a method can be infix",
            "fun f()\nval y = 2\n" to "function `f` needs a body: a block or `= expression`",
            "val g = fun" to "expected `(` to start the parameter list, found the end of the file",
        )
        // Each text must give exactly one error, with exactly this message.
        for ((text, message) in cases) assertEquals(listOf(message), errors(text).map { it.errorDescription }, text)
    }
}
