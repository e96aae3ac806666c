// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.MapCodec (host API); not RealScale code.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

/** Reads a value from the fields of a JSON object and writes it into one. */
public abstract class MapCodec<A> {
    /**
     * Reads straight from a Gson object, whereas the library's MapCodec reads through a MapLike
     * view of whatever format the ops use.
     */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, JsonObject input);

    public abstract <T> DataResult<JsonObject> encode(A input, DynamicOps<T> ops, JsonObject prefix);

    public final <T> DataResult<JsonObject> encode(A input, DynamicOps<T> ops) {
        return encode(input, ops, new JsonObject());
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                JsonElement json = ops.json(input);
                if (!(json instanceof JsonObject object)) return DataResult.error(() -> "Not a map: " + json);
                return self.decode(ops, object).map(a -> Pair.of(a, ops.empty()));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                JsonElement json = ops.json(prefix);
                JsonObject object = json instanceof JsonObject o ? o : new JsonObject();
                return self.encode(input, ops, object).map(ops::wrap);
            }
        };
    }

    public <S> MapCodec<S> flatXmap(Function<? super A, DataResult<S>> to, Function<? super S, DataResult<A>> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, JsonObject input) {
                return self.decode(ops, input).flatMap(to::apply);
            }

            @Override
            public <T> DataResult<JsonObject> encode(S input, DynamicOps<T> ops, JsonObject prefix) {
                return from.apply(input).flatMap(a -> self.encode(a, ops, prefix));
            }
        };
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, JsonObject input) {
                return DataResult.success(value);
            }

            @Override
            public <T> DataResult<JsonObject> encode(A input, DynamicOps<T> ops, JsonObject prefix) {
                return DataResult.success(prefix);
            }
        };
    }

    /** One named field; an optional one that is absent gives {@code defaultValue}. */
    static <A> MapCodec<A> field(String name, Codec<A> codec, boolean optional, A defaultValue) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, JsonObject input) {
                JsonElement value = input.get(name);
                if (value == null) {
                    return optional ? DataResult.success(defaultValue)
                            : DataResult.error(() -> "No key " + name + " in " + input);
                }
                return codec.parse(ops, ops.wrap(value)).mapError(message -> name + ": " + message);
            }

            @Override
            public <T> DataResult<JsonObject> encode(A input, DynamicOps<T> ops, JsonObject prefix) {
                if (input == null || (optional && input.equals(defaultValue))) return DataResult.success(prefix);
                return codec.encodeStart(ops, input).map(json -> {
                    prefix.add(name, ops.json(json));
                    return prefix;
                });
            }
        };
    }
}
