/*
 * Adds a gutter run icon where TintoRunTargets marks an element, and chooses the test icon or the
 * plain run icon by mode.
 */
package tf.bop.tinto.intellij

import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.icons.AllIcons
import com.intellij.psi.PsiElement

/** Shows an editor gutter run icon for each eligible Tinto target. */
internal class TintoRunLineMarkerContributor : RunLineMarkerContributor() {
    /**
     * withExecutorActions attaches the available run actions to the icon, and a null marker leaves
     * the line unmarked.
     */
    override fun getInfo(element: PsiElement): Info? =
        when (TintoRunTargets.marker(element)) {
            null -> null
            TintoRunMode.TEST ->
                withExecutorActions(AllIcons.RunConfigurations.TestState.Run_run)
            TintoRunMode.RUN ->
                withExecutorActions(AllIcons.RunConfigurations.TestState.Run)
        }
}
