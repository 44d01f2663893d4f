/*
 * Notifies about a missing state, keeping the last shown message per project so repeats stay
 * silent.
 */
package tf.bop.tinto.intellij

import com.intellij.openapi.project.Project
import java.util.Collections
import java.util.WeakHashMap

/**
 * Reports a missing state at most once per distinct message per project.
 * Entries are weak on the project.
 */
class TintoReporter(private val show: (Project, Missing) -> Unit) {
    private val reported = Collections.synchronizedMap(WeakHashMap<Project, String>())

    fun update(project: Project, missing: Missing?) {
        if (missing == null) {
            reported.remove(project)
        } else if (reported.put(project, missing.message) != missing.message) {
            show(project, missing)
        }
    }

    companion object {
        val shared = TintoReporter(::notifyMissing)
    }
}
