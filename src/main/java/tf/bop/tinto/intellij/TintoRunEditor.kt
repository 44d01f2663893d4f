/*
 * Edits a Tinto run configuration through four form fields. resetEditorFrom copies the
 * configuration's settings into the fields, and applyEditorTo builds a new settings value from
 * them, so edits stay in the fields until they are applied.
 */
package tf.bop.tinto.intellij

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.FormBuilder
import javax.swing.JComponent

/** UI for editing a persisted Tinto run configuration. */
internal class TintoRunEditor : SettingsEditor<TintoRunConfiguration>() {
    /**
     * Entries render through TintoRunMode.toString, so the list shows each mode's title.
     */
    private val mode = ComboBox<TintoRunMode>(TintoRunMode.entries.toTypedArray())
    private val path = TextFieldWithBrowseButton()
    private val arguments = JBTextField()
    private val workingDirectory = TextFieldWithBrowseButton()

    init {
        // The path may be a file or a folder, since tests can target a directory, while the
        // working directory accepts folders only.
        path.addBrowseFolderListener(
            null,
            FileChooserDescriptorFactory.createSingleFileOrFolderDescriptor(),
        )
        workingDirectory.addBrowseFolderListener(
            null,
            FileChooserDescriptorFactory.createSingleFolderDescriptor(),
        )
    }

    override fun resetEditorFrom(configuration: TintoRunConfiguration) {
        val settings = configuration.settings
        mode.selectedItem = settings.mode
        path.text = settings.path
        arguments.text = settings.arguments
        workingDirectory.text = settings.workingDirectory
    }

    override fun applyEditorTo(configuration: TintoRunConfiguration) {
        configuration.settings =
            TintoRunSettings(
                mode = mode.selectedItem as? TintoRunMode ?: TintoRunMode.RUN,
                path = path.text.trim(),
                arguments = arguments.text.trim(),
                workingDirectory = workingDirectory.text.trim(),
            )
    }

    override fun createEditor(): JComponent =
        FormBuilder.createFormBuilder()
            .addLabeledComponent("Command:", mode)
            .addLabeledComponent("Script, test file or directory:", path)
            .addLabeledComponent("Program arguments:", arguments)
            .addLabeledComponent("Working directory:", workingDirectory)
            .panel
}
