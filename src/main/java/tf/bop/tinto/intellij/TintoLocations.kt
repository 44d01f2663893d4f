/*
 * Scans a line of text with one regex and returns each Tinto file reference as a path, line,
 * column and character span, in the order they appear.
 */
package tf.bop.tinto.intellij

/**
 * Spots `path/to/file.to:LINE` and `path/to/file.to:LINE:COL` references in a line of text.
 */
object TintoLocations {

    /**
     * A file:line[:column] reference in a line of text or a diagnostic.
     *
     * The path part stops at "word" delimiters (whitespace, parentheses, colons, quotes) so
     * surrounding context like `error[E040]: failed to parse /tmp/foo.to:3:5` or
     * `(building /tmp/x.to:10:2)` is not swallowed into the path.
     */
    data class Location(val path: String, val line: Int, val column: Int, val start: Int, val end: Int)

    private val PATTERN = Regex("""([^\s():'"]+\.to):(\d+)(?::(\d+))?""")

    /** Every `path:line[:column]` reference in a diagnostic message or a line of text. */
    fun find(line: String): List<Location> =
        PATTERN.findAll(line).map { m ->
            val (path, l, c) = m.destructured
            /**
             * A missing column becomes 0, and end is exclusive because range.last is inclusive.
             */
            Location(path, l.toInt(), c.toIntOrNull() ?: 0, m.range.first, m.range.last + 1)
        }.toList()
}
