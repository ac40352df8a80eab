/** Stand-in for DataFixerUpper's DataResult: a decoded value or an error message. */
package com.mojang.serialization;

import java.util.function.Function;

/**
 * Unlike DataFixerUpper's DataResult, whose error can carry a partial result, this stub holds only
 * a value and a nullable message, so an error never has a partial result.
 */
public record DataResult<R>(R result, String error) {
    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null);
    }

    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null, message);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (error != null) throw exception.apply(error);
        return result;
    }
}
