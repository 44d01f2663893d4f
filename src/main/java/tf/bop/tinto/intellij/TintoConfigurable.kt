/*
 * Builds the settings form with two file-picking fields, fills them from load, and compares what
 * they show against load to report edits. The IDE calls createComponent first; until then and
 * after disposeUIResources both field references are null, so isModified answers false and apply
 * does nothing. Apply turns the trimmed field text into TintoPaths, hands it to store, then calls
 * restart.
 */
package tf.bop.tinto.intellij

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.util.ui.FormBuilder
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The Settings page for the tinto and go paths: two fields, one Apply.
 *
 * Applying also restarts the running clients, so a change takes effect
 * at once.
 *
 * @param load Reads the current paths.
 * @param store Writes the paths the user committed.
 * @param restart Reloads the running clients with the new binaries.
 */
class TintoConfigurable(
    private val load: () -> TintoPaths = ::currentPaths,
    private val store: (TintoPaths) -> Unit = ::storePaths,
    private val restart: () -> Unit = ::restartTintoClients,
) : Configurable {
    /**
     * Set only between createComponent and disposeUIResources; isModified and apply test tinto
     * alone as the sign that the form exists.
     */
    private var tinto: TextFieldWithBrowseButton? = null
    private var go: TextFieldWithBrowseButton? = null

    override fun getDisplayName(): String = "Tinto"

    private fun field(): TextFieldWithBrowseButton =
        TextFieldWithBrowseButton().apply {
            addBrowseFolderListener(null, FileChooserDescriptorFactory.singleFile())
        }

    override fun createComponent(): JComponent {
        val tintoField = field()
        val goField = field()
        tinto = tintoField
        go = goField
        // The properties are assigned first because reset writes through them, not through the
        // locals; reversed, the new fields would stay empty.
        reset()
        return FormBuilder
            .createFormBuilder()
            .addLabeledComponent("tinto executable:", tintoField)
            .addTooltip("Runs the language server. Empty: tinto from the PATH the IDE sees.")
            .addLabeledComponent("go executable:", goField)
            .addTooltip("Given to tinto as TINTO_GO. Empty: tinto takes go from the PATH.")
            .addComponentFillVertically(JPanel(), 0)
            .panel
    }

    /**
     * A null field reads as empty, and surrounding spaces are dropped, so they are neither stored
     * nor counted as an edit against trimmed stored values.
     */
    private fun shown(): TintoPaths =
        TintoPaths(
            tinto = tinto?.text.orEmpty().trim(),
            go = go?.text.orEmpty().trim(),
        )

    override fun isModified(): Boolean = tinto != null && shown() != load()

    override fun apply() {
        if (tinto == null) return
        // Store comes before restart because restart takes no arguments and can only pick up the
        // new paths from what was stored.
        store(shown())
        restart()
    }

    override fun reset() {
        val paths = load()
        tinto?.text = paths.tinto
        go?.text = paths.go
    }

    override fun disposeUIResources() {
        tinto = null
        go = null
    }
}
