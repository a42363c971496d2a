// Stand-in for DataFixerUpper's Codec: turns a value into saved text and back.
package com.mojang.serialization;

import java.util.function.Function;

/**
 * Encodes straight to a String and parses one back, unlike DataFixerUpper's Codec, which works
 * through DynamicOps for any format.
 */
public interface Codec<A> {
    Codec<String> STRING = of(value -> value, DataResult::success);

    Codec<Integer> INT = of(String::valueOf, text -> {
        try {
            return DataResult.success(Integer.parseInt(text.trim()));
        } catch (NumberFormatException error) {
            return DataResult.error(() -> "Not a number: " + text);
        }
    });

    String encode(A value);

    DataResult<A> parse(String saved);

    /** A codec for another type, converted to and from this one's. */
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> base = this;
        return of(value -> base.encode(from.apply(value)), saved -> base.parse(saved).map(to));
    }

    private static <A> Codec<A> of(Function<A, String> encoder, Function<String, DataResult<A>> decoder) {
        return new Codec<>() {
            @Override
            public String encode(A value) {
                return encoder.apply(value);
            }

            @Override
            public DataResult<A> parse(String saved) {
                return decoder.apply(saved);
            }
        };
    }
}
