/*
 * Tests the new-file, TextMate bundle and format-on-save jobs as the host runs them, through the
 * plug-in as its plugin.xml registers it and as the host loads it from its install layout: new
 * (file, test file and script from the kind's template, under the trimmed name, in the folders
 * it names; none for a blank name), bundles and format-on-save.
 */
package tf.bop.tinto.intellij

import host.Host
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HostNewFileJobsTest : HostJobs() {
    private fun mkdir(name: String): String = Files.createDirectory(dir.resolve(name)).toString()

    @Test
    fun `new makes a file, a test file and a script from the kind's template`() {
        val src = mkdir("src")
        val tests = mkdir("tests")
        val scripts = mkdir("scripts")
        val out = ide(
            "new", src, "util", "File", "+", "new", src, "util", "Test", "+", "new", tests, "util_test.to", "Test",
            "+", "new", scripts, "deploy", "Script", "+", "tree", "$src/util_test.to",
            "+", "new", src, " ", "Test", "+", "new", src, " calc ", "Test", "+", "new", src, "sub/inner", "File",
        )
        assertTrue(out.startsWith("New Tinto File: File (TintoFile), Script (TintoScript), Test (TintoTest)\n"), out)
        assertTrue(out.contains("created $src/util.to from TintoFile: Tinto (extension to)\n  (empty)\n"), out)
        assertTrue(out.contains("created $src/util_test.to from TintoTest: Tinto (extension to)\n  test \"new test\" {\n  }\n"), out)
        assertTrue(out.contains("created $tests/util_test.to from TintoTest"), out)
        assertTrue(out.contains("no file created: the name is empty\n") && !Files.exists(Path.of(src, " _test.to")), out)
        assertTrue(out.contains("created $src/calc_test.to from TintoTest") && out.contains("created $src/sub/inner.to from TintoFile"), out)
        assertTrue(out.contains("created $scripts/deploy from TintoScript: Tinto (detector TintoScriptDetector)\n  #!/usr/bin/env tinto\n"), out)
        val tree = out.substringAfter("Tinto file\n")
        assertTrue(tree.startsWith("  TEST_DECL 1:1..2:2") && !tree.contains("ERROR"), out)
    }

    @Test
    fun `bundles gives the Tinto bundle beside lib in the install layout the plug-in was loaded from`() {
        val source = Host(dir, dir.resolve("config")).registry.source.toString()
        val out = ide("bundles")
        val installed = Path.of(out.substringAfter(" at ").substringBefore('\n'))
        assertTrue(source.startsWith("jar:") && source.contains("${installed.resolve("lib")}/"), "$source, $out")
        assertTrue(out.contains("  Tinto ${installed.resolve("bundles/tinto")}: bundle, grammar source.tinto " +
            "(syntaxes/tinto.tmLanguage.json) for file types [\"to\"]\n"), out)
    }

    @Test
    fun `format-on-save gives Tinto`() {
        assertEquals("TintoFormatOnSaveDefaultsProvider: Tinto\n", ide("format-on-save"))
    }
}
