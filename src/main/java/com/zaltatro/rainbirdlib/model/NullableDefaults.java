package com.zaltatro.rainbirdlib.model;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Static helper only; it is abstract so it cannot be instantiated.
 */
public abstract class NullableDefaults {

    /**
     * Returns {@code first} if it is not {@code null}, otherwise the value produced by
     * {@code secondSupplier}.
     *
     * @throws NullPointerException if the supplier is needed and it, or the value it
     *                              produces, is {@code null}
     */
    public static Object firstNonNull(Object first, Supplier secondSupplier) {
        if (first != null) {
            return first;
        } else {
            // The supplier is checked only when first is null, so a null supplier is allowed
            // whenever first is present.
            Objects.requireNonNull(secondSupplier, "supplier");
            Object second = secondSupplier.get();
            return Objects.requireNonNull(second, "supplier.get()");
        }
    }
}
