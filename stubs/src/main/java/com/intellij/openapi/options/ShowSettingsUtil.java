/*
 * Stand-in for the IntelliJ platform's ShowSettingsUtil: opens the Settings dialog on a page. There
 * is no dialog here, so the request is printed with the page's class; the host may set another
 * instance.
 */
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;

public class ShowSettingsUtil {
    private static ShowSettingsUtil instance = new ShowSettingsUtil();

    public static ShowSettingsUtil getInstance() {
        return instance;
    }

    /** The host's hook: the instance that getInstance answers from now on. */
    public static void setInstance(ShowSettingsUtil instance) {
        ShowSettingsUtil.instance = instance;
    }

    public void showSettingsDialog(Project project, Class<? extends Configurable> configurableClass) {
        System.out.println("Settings dialog: " + configurableClass.getName());
    }
}
