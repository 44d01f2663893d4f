/*
 * Stand-in for the IntelliJ platform's CachedValueProvider: computes a value together with what
 * it depends on.
 */
package com.intellij.psi.util;

@FunctionalInterface
public interface CachedValueProvider<T> {
    Result<T> compute();

    final class Result<T> {
        private final T value;
        /** The stand-in caches nothing, so the dependencies are not kept. */
        public Result(T value, Object... dependencies) {
            this.value = value;
        }

        public static <T> Result<T> create(T value, Object... dependencies) {
            return new Result<>(value, dependencies);
        }

        public T getValue() {
            return value;
        }
    }
}
