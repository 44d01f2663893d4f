/*
 * Stand-in for the IntelliJ platform's GeneralCommandLine: an external command being built, its
 * executable, parameters, working directory and extra environment. toProcessBuilder turns it into
 * a ready java.lang.ProcessBuilder: the parent environment (none with ParentEnvironmentType.NONE)
 * plus the extra variables.
 */
package com.intellij.execution.configurations;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeneralCommandLine {
    /** Which environment the process starts from before the extra variables are added. */
    public enum ParentEnvironmentType {
        NONE,
        CONSOLE,
    }

    private String exePath;
    private final List<String> parameters = new ArrayList<>();
    private File workDirectory;
    private final Map<String, String> environment = new LinkedHashMap<>();
    private ParentEnvironmentType parentEnvironmentType = ParentEnvironmentType.CONSOLE;

    /** The first element is the executable, the others its parameters. */
    public GeneralCommandLine(String... command) {
        exePath = command[0];
        parameters.addAll(Arrays.asList(command).subList(1, command.length));
    }

    public String getExePath() {
        return exePath;
    }

    public List<String> getParameters() {
        return List.copyOf(parameters);
    }

    public void addParameter(String parameter) {
        parameters.add(parameter);
    }

    public void addParameters(List<String> parameters) {
        this.parameters.addAll(parameters);
    }

    public File getWorkDirectory() {
        return workDirectory;
    }

    public GeneralCommandLine withWorkDirectory(String path) {
        workDirectory = path == null ? null : new File(path);
        return this;
    }

    /** The variables added to the parent environment. */
    public Map<String, String> getEnvironment() {
        return environment;
    }

    public GeneralCommandLine withEnvironment(Map<String, String> environment) {
        if (environment != null) {
            this.environment.putAll(environment);
        }
        return this;
    }

    public GeneralCommandLine withParentEnvironmentType(ParentEnvironmentType type) {
        parentEnvironmentType = type;
        return this;
    }

    /** The executable followed by the parameters. */
    public List<String> getCommandLineList() {
        List<String> command = new ArrayList<>();
        command.add(exePath);
        command.addAll(parameters);
        return command;
    }

    public ProcessBuilder toProcessBuilder() {
        ProcessBuilder builder = new ProcessBuilder(getCommandLineList());
        builder.directory(workDirectory);
        if (parentEnvironmentType == ParentEnvironmentType.NONE) {
            builder.environment().clear();
        }
        builder.environment().putAll(environment);
        return builder;
    }
}
