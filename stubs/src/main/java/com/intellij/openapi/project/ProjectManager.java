/*
 * Stand-in for the IntelliJ platform's ProjectManager: the open projects. Without a host none are
 * open; the host installs its own manager through setInstance.
 */
package com.intellij.openapi.project;

public abstract class ProjectManager {
    private static ProjectManager instance = new ProjectManager() {
        @Override
        public Project[] getOpenProjects() {
            return new Project[0];
        }
    };

    public static ProjectManager getInstance() {
        return instance;
    }

    /** Stand-in only: how the host installs the manager of its open projects. */
    public static void setInstance(ProjectManager manager) {
        instance = manager;
    }

    public abstract Project[] getOpenProjects();
}
