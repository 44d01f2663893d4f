/*
 * Stand-in for the IntelliJ platform's ReadAction: runs a computation under the read lock. The host
 * has one thread and no lock, so the computation simply runs.
 */
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;

public final class ReadAction {
    private ReadAction() {
    }

    public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E {
        return action.compute();
    }
}
