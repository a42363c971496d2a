// Stand-in for DataFixerUpper's DataResult: a decoded value or the reason it could not be decoded.
package com.mojang.serialization;

import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R result;
    private final Supplier<String> error;

    private DataResult(R result, Supplier<String> error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null);
    }

    /**
     * Carries no partial result, unlike DataFixerUpper's DataResult, whose errors can also hold a
     * partial value.
     */
    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return error != null ? error(error) : success(function.apply(result));
    }

    public R getOrThrow() {
        if (error != null) {
            throw new IllegalStateException(error.get());
        }
        return result;
    }
}
