// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Codec (host API); not RealScale code.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/** Reads values from and writes them to Gson trees, reporting failures as messages. */
public interface Codec<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    /** Builds a codec from a decode and an encode function over Gson trees. */
    static <A> Codec<A> of(Function<JsonElement, DataResult<A>> reader, Function<A, DataResult<JsonElement>> writer) {
        return of((ops, json) -> reader.apply(json), (ops, value) -> writer.apply(value));
    }

    /** As {@link #of(Function, Function)}, with the ops at hand (registry access). */
    static <A> Codec<A> of(OpsReader<A> reader, OpsWriter<A> writer) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                // The input is cast to a Gson tree, so ops for any other format fail with a
                // ClassCastException here, while the library's codecs work through any DynamicOps.
                return reader.read(anyOps(ops), ops.json(input)).map(a -> Pair.of(a, ops.empty()));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return writer.write(anyOps(ops), input).map(ops::wrap);
            }
        };
    }

    interface OpsReader<A> { DataResult<A> read(DynamicOps<Object> ops, JsonElement json); }

    interface OpsWriter<A> { DataResult<JsonElement> write(DynamicOps<Object> ops, A value); }

    @SuppressWarnings("unchecked")
    private static DynamicOps<Object> anyOps(DynamicOps<?> ops) {
        return (DynamicOps<Object>) ops;
    }

    private static <A> Codec<A> primitive(String what, Function<JsonPrimitive, A> read, Function<A, JsonElement> write,
                                          java.util.function.Predicate<JsonPrimitive> accepts) {
        return of(json -> json instanceof JsonPrimitive p && accepts.test(p)
                        ? DataResult.success(read.apply(p))
                        : DataResult.error(() -> "Not a " + what + ": " + json),
                value -> DataResult.success(write.apply(value)));
    }

    Codec<Boolean> BOOL = primitive("boolean", JsonPrimitive::getAsBoolean, JsonPrimitive::new, JsonPrimitive::isBoolean);
    Codec<String> STRING = primitive("string", JsonPrimitive::getAsString, JsonPrimitive::new, JsonPrimitive::isString);
    Codec<Double> DOUBLE = primitive("number", JsonPrimitive::getAsDouble, JsonPrimitive::new, JsonPrimitive::isNumber);
    Codec<Float> FLOAT = primitive("number", JsonPrimitive::getAsFloat, JsonPrimitive::new, JsonPrimitive::isNumber);
    Codec<Integer> INT = primitive("number", p -> (int) p.getAsDouble(), JsonPrimitive::new, JsonPrimitive::isNumber);

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }

    static Codec<Double> doubleRange(double min, double max) {
        return DOUBLE.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]"));
    }

    /** Tries the first codec, then the second. */
    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return of((ops, json) -> {
            DataResult<F> f = first.parse(ops, ops.wrap(json));
            if (f.isSuccess()) return f.map(Either::left);
            DataResult<S> s = second.parse(ops, ops.wrap(json));
            return s.isSuccess() ? s.map(Either::right)
                    : DataResult.error(() -> f.error().get().message() + "; " + s.error().get().message());
        }, (ops, value) -> value.map(l -> first.encodeStart(ops, l).map(ops::json),
                r -> second.encodeStart(ops, r).map(ops::json)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, DataResult<S>> to, Function<? super S, DataResult<A>> from) {
        Codec<A> self = this;
        return of((ops, json) -> self.parse(ops, ops.wrap(json)).flatMap(to::apply),
                (ops, value) -> from.apply(value).flatMap(a -> self.encodeStart(ops, a).map(ops::json)));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, DataResult<S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        // Decoding stops at the first bad element and returns no partial list, unlike the library,
        // which keeps decoding and returns the good elements as a partial result alongside the
        // error.
        return of((ops, json) -> {
            if (!(json instanceof JsonArray array)) return DataResult.error(() -> "Not a list: " + json);
            List<A> out = new ArrayList<>();
            for (JsonElement element : array) {
                DataResult<A> item = self.parse(ops, ops.wrap(element));
                if (item.isError()) return DataResult.error(() -> item.error().get().message());
                out.add(item.result().orElseThrow());
            }
            return DataResult.success(out);
        }, (ops, list) -> {
            JsonArray array = new JsonArray();
            for (A a : list) {
                DataResult<JsonElement> item = self.encodeStart(ops, a).map(ops::json);
                if (item.isError()) return item;
                array.add(item.result().orElseThrow());
            }
            return DataResult.success(array);
        });
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this, false, null);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.field(name, this, true, null).xmap(Optional::ofNullable, o -> o.orElse(null));
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.field(name, this, true, defaultValue);
    }

    /**
     * Objects whose {@code typeKey} field is decoded with this codec; the type found picks the
     * map codec that reads the object's other fields.
     */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return of((ops, json) -> {
            if (!(json instanceof JsonObject object)) return DataResult.error(() -> "Not a map: " + json);
            if (!object.has(typeKey)) return DataResult.error(() -> "No key " + typeKey + " in " + json);
            return self.parse(ops, ops.wrap(object.get(typeKey)))
                    .flatMap(t -> codec.apply(t).decode(ops, object).map(e -> (E) e));
        }, (ops, value) -> {
            A t = type.apply(value);
            @SuppressWarnings("unchecked")
            MapCodec<E> inner = (MapCodec<E>) codec.apply(t);
            return self.encodeStart(ops, t).map(ops::json).flatMap(typeJson -> inner.encode(value, ops)
                    .map(object -> {
                        object.add(typeKey, typeJson);
                        return object;
                    }));
        });
    }

    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    static <A> Codec<A> unit(A value) {
        return MapCodec.unit(value).codec();
    }
}
