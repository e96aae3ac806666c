// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.DensityFunction (host API); not RealScale code.
package net.minecraft.world.level.levelgen;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.util.KeyDispatchDataCodec;

import java.util.function.Function;

/** A value over block positions; data gives a number (constant), an object dispatched by "type", or an entry's id. */
public interface DensityFunction {
    Codec<DensityFunction> DIRECT_CODEC = Codec.either(Codec.doubleRange(-1000000.0, 1000000.0),
                    BuiltInRegistries.DENSITY_FUNCTION_TYPE.byNameCodec()
                            .<DensityFunction>dispatch(function -> function.codec().codec(), Function.identity()))
            .xmap(either -> either.map(ConstantDensity::new, Function.identity()),
                    function -> function instanceof ConstantDensity constant
                            ? Either.left(constant.value()) : Either.right(function));
    Codec<Holder<DensityFunction>> CODEC = RegistryFileCodec.create(Registries.DENSITY_FUNCTION, DIRECT_CODEC);
    Codec<DensityFunction> HOLDER_HELPER_CODEC = CODEC.xmap(Holder::value, Holder::direct);

    double compute(FunctionContext context);

    void fillArray(double[] array, ContextProvider contextProvider);

    DensityFunction mapAll(Visitor visitor);

    double minValue();

    double maxValue();

    KeyDispatchDataCodec<? extends DensityFunction> codec();

    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    interface ContextProvider {
        void fillAllDirectly(double[] values, DensityFunction function);
    }

    interface Visitor {
        DensityFunction apply(DensityFunction function);
    }

    interface SimpleFunction extends DensityFunction {
        @Override
        default void fillArray(double[] array, ContextProvider contextProvider) {
            contextProvider.fillAllDirectly(array, this);
        }

        @Override
        default DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(this);
        }
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }
}

/** A number read where a density function is expected. */
record ConstantDensity(double value) implements DensityFunction.SimpleFunction {
    /**
     * fillArray is inherited here, so it asks the context provider; Minecraft's constant fills the
     * array with its value directly.
     */
    private static final KeyDispatchDataCodec<ConstantDensity> CODEC = KeyDispatchDataCodec.of(
            Codec.doubleRange(-1000000.0, 1000000.0).fieldOf("argument").xmap(ConstantDensity::new, ConstantDensity::value));

    @Override
    public double compute(DensityFunction.FunctionContext context) {
        return value;
    }

    @Override
    public double minValue() {
        return value;
    }

    @Override
    public double maxValue() {
        return value;
    }

    @Override
    public KeyDispatchDataCodec<ConstantDensity> codec() {
        return CODEC;
    }
}
