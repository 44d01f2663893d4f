/*
 * Hands each project a fresh TintoConsoleFilter, using the default resolver that reads that
 * project's base dir.
 */
package tf.bop.tinto.intellij

import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.openapi.project.Project

/** Hooks [TintoConsoleFilter] into every console. */
class TintoConsoleFilterProvider : ConsoleFilterProvider {
    override fun getDefaultFilters(project: Project): Array<Filter> = arrayOf(TintoConsoleFilter(project))
}
