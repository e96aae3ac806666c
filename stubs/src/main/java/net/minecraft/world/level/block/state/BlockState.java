// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.BlockState (host API); not RealScale code.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/** A block with values for its properties. States are canonical: one instance per combination. */
public final class BlockState {
    private static final Map<Key, BlockState> CANONICAL = new ConcurrentHashMap<>();

    private record Key(Block block, Map<Property<?>, Comparable<?>> values) {}

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    private BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    /** The canonical state of {@code block} with these property values. */
    public static BlockState of(Block block, Map<Property<?>, Comparable<?>> values) {
        Map<Property<?>, Comparable<?>> copy = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(values));
        return CANONICAL.computeIfAbsent(new Key(block, copy), key -> new BlockState(block, copy));
    }

    public Block getBlock() { return owner; }

    public boolean is(Block block) { return owner == block; }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return of(owner, next);
    }

    public boolean isAir() { return owner.shape() == Block.Shape.AIR; }

    /** Hides the faces behind it (glass, leaves and air do not). */
    public boolean canOcclude() { return owner.isOpaque(); }

    /** Solid blocks stop movement; air, fluids, plants and thin shapes do not. */
    public boolean blocksMotion() { return owner.shape() == Block.Shape.SOLID || owner.shape() == Block.Shape.FULL; }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return owner.shape() == Block.Shape.FULL; }

    /**
     * The face and position are ignored, so any solid or full block is sturdy on every side, while
     * the game tests the given face of the block's real shape.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return blocksMotion(); }

    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return blocksMotion() && owner.isOpaque(); }

    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }

    public FluidState getFluidState() {
        return values.get(BlockStateProperties.WATERLOGGED) == Boolean.TRUE
                ? Fluids.WATER.defaultFluidState() : owner.getFluidState(this);
    }

    @Override
    public String toString() {
        return owner + (values.isEmpty() ? "" : values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + e.getValue()).collect(Collectors.joining(",", "[", "]")));
    }
}
