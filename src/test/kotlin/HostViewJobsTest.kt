/*
 * Tests the view jobs as the host runs them, through the plug-in as its plugin.xml registers it:
 * fold, structure, breadcrumbs, navbar, spell and icon (with the order in which TintoRoles settles a
 * file's role: name, then a leading namespace, then script); then the rule they rest on: which
 * declarations TintoOutline counts as containers and lists as children.
 */
package tf.bop.tinto.intellij

import host.Host
import host.walk
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HostViewJobsTest : HostJobs() {
    /** What the host prints for [args], run in [dir] as its project, without notifications. */
    override fun ide(vararg args: String): String =
        super.ide(*args).lines()
            .filterNot { it.isEmpty() || it.startsWith("notification ") || it.startsWith("  action: ") }.joinToString("\n")

    /**
     * y is declared before x so that the structure test can show the children being sorted.
     */
    private val shapes =
        "struct Point {\n  y: int\n  x: int\n  fun norm() -> float => 1.0\n}\n" +
            "class Counter(val start: int, step: int, var count: int) {\n  fun bump() = 1\n  val limit = 10\n}\n" +
            "enum Color { Red, Rgb(r: u8) }\n" +
            "extend Point {\n  fun shifted(by: int) -> Point => this\n}\n" +
            "fun add(a: int) -> int {\n  val total = a\n  total\n}\n" +
            "test 'adds' {\n  add(1)\n}\n"

    @Test
    fun `fold gives each kind of region its placeholder, imports collapsed and doc comments not`() {
        val f = file(
            "f.to",
            "use 'a'\nimport std.log\n\n/// Adds two numbers\n/// and more.\nfun add(\n  a: int,\n) -> int {\n" +
                "  val xs = [\n    1,\n  ]\n  val s = sql\"\"\"\n    select 1\n  \"\"\"\n  g(\n    xs)\n}\n/* a\n */\n",
        )
        assertEquals(
            listOf(
                "1:5..2:15 USE_DECL \"...\" collapsed", "4:1..5:14 DOC_COMMENT \"/// Adds two numbers ...\"",
                "6:8..8:2 PARAMETER_LIST \"(...)\"", "8:10..17:2 BLOCK \"{...}\"", "9:12..11:4 LIST_EXPR \"[...]\"",
                "12:11..14:6 STRING_LITERAL \"sql\\\"\\\"\\\"...\\\"\\\"\\\"\"", "15:4..16:8 ARGUMENT_LIST \"(...)\"",
                "18:1..19:4 BLOCK_COMMENT \"/*...*/\"",
            ),
            ide("fold", f).lines(),
        )
        // Without a use line, the imports inside a namespace block fold as their own IMPORT_DECL
        // region.
        assertEquals(
            "1:15..4:2 NAMESPACE_BLOCK \"{...}\"\n2:10..3:11 IMPORT_DECL \"...\" collapsed",
            ide("fold", file("ns.to", "namespace app {\n  import a\n  import b\n}\n")),
        )
    }

    @Test
    fun `structure shows the sorted tree, root hidden, with texts, icons and leaves`() {
        val out = ide("structure", file("shapes.to", shapes))
        // The order is alphabetical at each level, whatever order the file declares things in.
        // Counter's step has no val or var, and the local total is not listed. Point appears
        // twice: once for the struct and once for its extend block.
        assertEquals(
            """
            (root hidden: shapes.to)
            add(a: int): int [Nodes.Function] leaf
            adds [Nodes.Test] leaf
            Color [Nodes.Enum]
              Red [Nodes.Field] leaf
              Rgb(r: u8) [Nodes.Field] leaf
            Counter [Nodes.Class]
              bump() [Nodes.Method] leaf
              count: int [Nodes.Parameter] leaf
              limit [Nodes.Variable] leaf
              start: int [Nodes.Parameter] leaf
            Point [Nodes.Class]
              norm(): float [Nodes.Method] leaf
              x: int [Nodes.Field] leaf
              y: int [Nodes.Field] leaf
            Point [Nodes.ClassInitializer]
              shifted(by: int): Point [Nodes.Method] leaf
            """.trimIndent(),
            out,
        )
    }

    @Test
    fun `breadcrumbs give the containers around the offset, outermost first`() {
        val s = file("shapes.to", shapes)
        // 12:35 is the space before "this" in shifted, inside extend Point. 19:3 is the call
        // add(1) inside the test, which is not itself a container. 15:7 is the local total, which
        // adds nothing beyond add.
        assertEquals(
            "\"extend Point\" [Nodes.ClassInitializer] tooltip \"Point\"\n" +
                "\"shifted\" [Nodes.Method] tooltip \"shifted(by: int): Point\"\n" +
                "\"test adds\" [Nodes.Test] tooltip \"adds\"\n" +
                "\"add\" [Nodes.Function] tooltip \"add(a: int): int\"",
            ide("breadcrumbs", s, "12:35", "+", "breadcrumbs", s, "19:3", "+", "breadcrumbs", s, "15:7"),
        )
    }

    @Test
    fun `navbar gives the file, then the structure path to the element at the offset`() {
        val s = file("shapes.to", shapes)
        // 3:3 lands on the field x. 6:20 falls inside start in Counter's parameter list, yet the
        // expected path ends at Counter.
        assertEquals(
            "\"shapes.to\" [no icon]\n\"Point\" [Nodes.Class]\n\"x\" [Nodes.Field]\n" +
                "\"shapes.to\" [no icon]\n\"Counter\" [Nodes.Class]",
            ide("navbar", s, "3:3", "+", "navbar", s, "6:20"),
        )
    }

    @Test
    fun `spell hands over comments, untagged string text and declaration names, split into words`() {
        val s = file(
            "s.to",
            "#!/usr/bin/env tinto\n// Recieve the hedaer\nfun parseHttpHeader(raw_line: string) {\n" +
                "  val q = \"Helo wrold\" + sql'selct frm'\n  parseHttpHeader(raw_line)\n}\n",
        )
        assertEquals(
            "2:1 LINE_COMMENT: Recieve the hedaer\n3:5 IDENTIFIER: parse Http Header\n" +
                "3:21 IDENTIFIER: raw line\n4:12 STRING_TEXT: Helo wrold",
            ide("spell", s),
        )
    }

    @Test
    fun `icon follows the file's role, name first, then a leading namespace, then a statement, else the file type's`() {
        // mapOf keeps insertion order, which is the order the icons are printed in below.
        val files = mapOf(
            "pkg.lock" to "x\n", "pkg.to" to "namespace app\n", "a_test.to" to "f()\n", "b_test.to" to "namespace app\nf()\n",
            "ns.to" to "// c\nnamespace app\nf()\n", "script.to" to "fun f() {}\nf()\n", "plain.to" to "val x = 1\n",
        )
        // Each file becomes "icon", path, and the lists are joined with "+", giving one host run
        // with seven icon jobs.
        val out = ide(*files.map { (name, text) -> listOf("icon", file(name, text)) }.reduce { a, b -> a + "+" + b }.toTypedArray())
        // pkg.to and b_test.to show that the name rule wins over a namespace line. ns.to shows
        // that a leading namespace, even after a comment, wins over the statement f().
        assertEquals(
            "pkg.lock: /icons/lock.svg\npkg.to: /icons/script.svg\na_test.to: /icons/test.svg\nb_test.to: /icons/test.svg\n" +
                "ns.to: /icons/namespace.svg\nscript.to: /icons/script.svg\nplain.to: /icons/tinto.svg from the file type Tinto",
            out,
        )
    }

    @Test
    fun `outline containers are types, functions and member or top-level values, and class keyword parameters come first`() {
        // The file is opened in a Host directly, with no job run, so the outline rules are checked
        // on the parsed tree itself.
        val psi = Host(dir, dir.resolve("config")).open(file("shapes.to", shapes)).psi as TintoFile
        val declarations = psi.walk().filterIsInstance<TintoDeclaration>().toList()
        // Fields, enum variants, parameters and the local total are not containers. The struct and
        // the extend block both count, which is why Point appears twice.
        assertEquals(
            listOf("Point", "norm", "Counter", "bump", "limit", "Color", "Point", "shifted", "add", "adds"),
            declarations.filter { TintoOutline.isContainer(it) }.map { it.name },
        )
        val counter = declarations.first { it.name == "Counter" }
        // Counter's val and var parameters come first, then its body members in file order. The
        // plain parameter step is left out.
        assertEquals(listOf("start", "count", "bump", "limit"), TintoOutline.children(counter).map { it.name })
    }
}
