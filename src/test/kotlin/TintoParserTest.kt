/*
 * Tests TintoParsing through TintoParserDefinition: the colour settings page's demo text parses
 * into the declarations its tags name with one error, at its bad character, and the rules the
 * parser reports on give their messages.
 */
package tf.bop.tinto.intellij

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.impl.PsiFiles
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TintoParserTest {
    private fun parse(text: String) = PsiFiles.parse(TintoParserDefinition(), "test.to", text, null, null)

    private fun all(element: PsiElement): List<PsiElement> =
        listOf(element) + generateSequence(element.firstChild) { it.nextSibling }.flatMap { all(it) }

    private fun errors(text: String) = all(parse(text)).filterIsInstance<PsiErrorElement>()

    @Test
    fun `the demo parses into its declarations with one error, at its bad character`() {
        val demo = TintoColorSettingsPage.DEMO.replace(Regex("</?[a-z]+>"), "")
        val file = parse(demo)
        assertEquals(demo, file.text)
        val names = all(file).filterIsInstance<TintoDeclaration>().map { it.name }
        val declared = listOf(
            "Point", "x", "y", "dist", "o", "Shape", "area", "Color", "Red", "Green", "Rgb", "r", "g", "b",
            "Counter", "count", "bump", "greet", "name", "times", "total", "text", "pattern", "flags",
            "ready", "Id", "Bite", "type", "id", "bites", "first", "broken",
        )
        assertTrue(names.containsAll(declared), "missing ${declared - names.toSet()}")
        val errors = all(file).filterIsInstance<PsiErrorElement>()
        assertEquals(listOf(demo.indexOf('§')), errors.map { it.textRange.startOffset }, errors.map { it.errorDescription }.toString())
        assertEquals("unexpected character '§'", errors.single().errorDescription)
    }

    @Test
    fun `rules report their messages`() {
        val cases = mapOf(
            "val x = f(1, 2\nval y = 3" to "`(` is never closed",
            "import a\nuse 'b'" to "`use` must come before every import, declaration and statement",
            "fun f() {\n  struct S {}\n}" to DECLARATION_IN_BLOCK,
        )
        for ((text, message) in cases) assertEquals(listOf(message), errors(text).map { it.errorDescription }, text)
    }
}
