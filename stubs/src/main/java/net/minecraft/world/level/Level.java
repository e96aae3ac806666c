// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.Level (host API); not RealScale code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.VanillaGameEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A dimension's blocks, held in memory column by column; unset blocks are air. */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final int minY;
    private final int height;
    private final Map<Long, BlockState[]> columns = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide, int minY, int height) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.minY = minY;
        this.height = height;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public RegistryAccess registryAccess() { return registryAccess; }

    /** The sun's angle in radians, 0 at noon. Stand-in: only the client's level keeps a day cycle; others stay at noon. */
    public float getSunAngle(float partialTick) { return 0.0F; }

    /** Stand-in: only the client's level keeps weather; others stay clear. */
    public float getRainLevel(float partialTick) { return 0.0F; }

    public float getThunderLevel(float partialTick) { return 0.0F; }

    @Override
    public int getMinBuildHeight() { return minY; }

    @Override
    public int getHeight() { return height; }

    private static long column(int x, int z) { return (long) x << 32 | z & 0xFFFFFFFFL; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        BlockState[] states = columns.get(column(pos.getX(), pos.getZ()));
        return states == null ? Blocks.AIR.defaultBlockState() : states[pos.getY() - minY];
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        columns.computeIfAbsent(column(pos.getX(), pos.getZ()), key -> {
            BlockState[] states = new BlockState[height];
            Arrays.fill(states, Blocks.AIR.defaultBlockState());
            return states;
        })[pos.getY() - minY] = state;
        return true;
    }

    /** Scans the column from the top for the first block the type counts. */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockState[] states = columns.get(column(x, z));
        if (states != null) {
            for (int i = height - 1; i >= 0; i--) {
                if (type.isOpaque().test(states[i])) return minY + i + 1;
            }
        }
        return minY;
    }

    /** Full sky light at or above the highest motion-blocking or fluid block, none below it. */
    @Override
    public int getRawBrightness(BlockPos pos, int amount) {
        return Math.max(0, (pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) ? 15 : 0) - amount);
    }

    /** Adds a new entity to the level; false if it is already there. */
    public boolean addFreshEntity(Entity entity) {
        return !entities.contains(entity) && entities.add(entity);
    }

    /** The entities other than {@code except} whose boxes meet {@code area}. */
    public List<Entity> getEntities(Entity except, AABB area) {
        return entities.stream().filter(e -> e != except && e.getBoundingBox().intersects(area)).toList();
    }

    /** True if {@code box} meets no block that stops movement and no entity that {@code entity} would bump into. */
    public boolean noCollision(Entity entity, AABB box) {
        for (int x = (int) Math.floor(box.minX); x < box.maxX; x++) {
            for (int y = (int) Math.floor(box.minY); y < box.maxY; y++) {
                for (int z = (int) Math.floor(box.minZ); z < box.maxZ; z++) {
                    if (getBlockState(new BlockPos(x, y, z)).blocksMotion()) return false;
                }
            }
        }
        return getEntities(entity, box).stream()
                .noneMatch(e -> e.canBeCollidedWith() && (entity == null || e.getRootVehicle() != entity.getRootVehicle()));
    }

    public void gameEvent(Entity entity, Holder<GameEvent> gameEvent, Vec3 pos) {
        gameEvent(gameEvent, pos, new GameEvent.Context(entity, null));
    }

    /** A server level posts VanillaGameEvent; the stand-in has no sculk or other listeners to tell. */
    public void gameEvent(Holder<GameEvent> gameEvent, Vec3 pos, GameEvent.Context context) {
        if (!isClientSide) NeoForge.EVENT_BUS.post(new VanillaGameEvent(this, gameEvent, pos, context));
    }
}
