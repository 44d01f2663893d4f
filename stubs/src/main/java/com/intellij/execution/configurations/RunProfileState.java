/*
 * Stand-in for the IntelliJ platform's RunProfileState: what a run configuration hands back to be
 * executed. CommandLineState is the kind the host knows how to start.
 */
package com.intellij.execution.configurations;

public interface RunProfileState {
}
