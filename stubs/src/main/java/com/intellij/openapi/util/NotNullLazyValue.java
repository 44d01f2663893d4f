/*
 * Stand-in for the IntelliJ platform's NotNullLazyValue: a value computed on first use and kept.
 */
package com.intellij.openapi.util;

import java.util.function.Supplier;

public final class NotNullLazyValue<T> {
    private final Supplier<? extends T> supplier;
    private T value;

    private NotNullLazyValue(Supplier<? extends T> supplier) {
        this.supplier = supplier;
    }

    public static <T> NotNullLazyValue<T> createValue(Supplier<? extends T> value) {
        return new NotNullLazyValue<>(value);
    }

    public synchronized T getValue() {
        if (value == null) {
            value = supplier.get();
        }
        return value;
    }
}
