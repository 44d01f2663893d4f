/*
 * Stand-in for the IntelliJ platform's Logger: the IDE log, one logger per category. Messages go to
 * standard error, each with its level and category.
 */
package com.intellij.openapi.diagnostic;

public class Logger {
    private final String category;

    protected Logger(String category) {
        this.category = category;
    }

    public static Logger getInstance(Class<?> cls) {
        return new Logger(cls.getName());
    }

    public void info(String message) {
        System.err.println("INFO - " + category + " - " + message);
    }
}
