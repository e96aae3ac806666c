package org.dordarix.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.Arrays;
import java.util.function.Function;

final class RealScaleFeatureCodecs
{
    private RealScaleFeatureCodecs()
    {
    }

    /**
     * The constant's name() is what gets stored, so renaming a constant breaks existing data. A
     * name that matches no constant yields a codec error.
     */
    static <E extends Enum<E>, F> MapCodec<F> enumField(
        String field,
        Class<E> enumType,
        Function<E, F> factory,
        Function<F, E> getter)
    {
        return Codec.STRING.fieldOf(field).flatXmap(
            name -> Arrays.stream(enumType.getEnumConstants()).filter(constant -> constant.name().equals(name)).findFirst()
                .map(constant -> DataResult.success(factory.apply(constant)))
                .orElseGet(() -> DataResult.error(() -> "Unknown " + field + ": " + name)),
            value -> DataResult.success(getter.apply(value).name()));
    }
}
