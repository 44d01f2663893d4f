/*
 * Stand-in for the IntelliJ platform's AutoPopupController: schedules the completion popup in an
 * editor. There is one controller per project; it remembers the editors a popup was scheduled in,
 * for the host to show.
 */
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AutoPopupController {
    private static final Map<Project, AutoPopupController> controllers = new WeakHashMap<>();

    private final List<Editor> scheduled = new ArrayList<>();

    public static synchronized AutoPopupController getInstance(Project project) {
        return controllers.computeIfAbsent(project, p -> new AutoPopupController());
    }

    public void scheduleAutoPopup(Editor editor) {
        scheduled.add(editor);
    }

    /** The editors a popup was scheduled in, oldest first. */
    public List<Editor> getScheduled() {
        return scheduled;
    }
}
