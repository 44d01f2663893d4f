/*
 * Stand-in for the IntelliJ platform's ApplicationManager: holds the running application. There is
 * none until the host sets one, so getApplication answers null, as it does outside the IDE.
 */
package com.intellij.openapi.application;

public final class ApplicationManager {
    private static Application application;

    private ApplicationManager() {
    }

    public static Application getApplication() {
        return application;
    }

    /** The host's hook: the application that getApplication answers from now on. */
    public static void setApplication(Application application) {
        ApplicationManager.application = application;
    }
}
