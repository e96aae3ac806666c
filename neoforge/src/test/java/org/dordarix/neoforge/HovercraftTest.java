/*
 * Tests the hovercraft item and entity with the mod loaded. level() fills a 16×16 patch with a
 * chosen block over one stone layer, player() stands a player at (0.5, 64, 0.5) holding one
 * hovercraft, and use() calls the item's use for the main hand. A listener registered once in
 * load() appends each vanilla game event to GAME_EVENTS, and the placement test clears that list
 * just before the use it checks. The tests cover placement on a server level and a client level,
 * riding in water, and the craft's pick result and renderer.
 */
package org.dordarix.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.renderer.entity.BoatRenderer;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.VanillaGameEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The hovercraft: its item placing it, its ride in water, its drop and its renderer. */
class HovercraftTest {
    /**
     * Shared by every test in the class and filled only by the bus listener, so index 0 is the
     * first event posted after a clear().
     */
    private static final List<VanillaGameEvent> GAME_EVENTS = new ArrayList<>();
    /**
     * Spans the 16×16 columns that level() builds, from y 50 to 80, so crafts placed around y 64
     * fall inside it.
     */
    private static final AABB AROUND = new AABB(-8, 50, -8, 8, 80, 8);

    @BeforeAll
    static void load() {
        LoadedMod.ensureLoaded();
        // The lambda's parameter type tells the bus which event class to deliver; @BeforeAll makes
        // this a single registration per class.
        NeoForge.EVENT_BUS.addListener((VanillaGameEvent event) -> GAME_EVENTS.add(event));
    }

    /** A 16×16 level, a server's unless {@code clientSide}, with {@code block} from y0 to y1 and stone under it. */
    private static Level level(boolean clientSide, Block block, int y0, int y1) {
        // A server level comes from Worlds with a fixed plains biome; otherwise an anonymous Level
        // with no noise biome and sea level 63 stands in for the client.
        Level level = !clientSide ? Worlds.level("minecraft:overworld", Worlds.fixed("plains")) : new Level(Level.OVERWORLD, null, true, -64, 384) {
            @Override
            public Holder<Biome> getNoiseBiome(int x, int y, int z) { return null; }

            @Override
            public int getSeaLevel() { return 63; }
        };
        for (int x = -8; x < 8; x++) {
            for (int z = -8; z < 8; z++) {
                // Each column gets stone at y0 - 1 and the block from y0 to y1; flag 3 updates
                // neighbours and notifies clients. Example: (STONE, 60, 63) fills 59 to 63, so the
                // floor top is y 63 and a player at y 64 stands on it.
                for (int y = y0 - 1; y <= y1; y++) level.setBlock(new BlockPos(x, y, z), (y < y0 ? Blocks.STONE : block).defaultBlockState(), 3);
            }
        }
        return level;
    }

    /** A player on the floor looking 60° down to the west, holding one hovercraft; the server's player on a server level. */
    private static Player player(Level level) {
        GameProfile profile = new GameProfile(UUID.randomUUID(), "tester");
        // Player is abstract, so the client side uses an empty anonymous subclass; on a
        // ServerLevel the pattern variable supplies the level for a ServerPlayer.
        Player player = level instanceof ServerLevel server ? new ServerPlayer(new MinecraftServer(), server, profile) : new Player(level, BlockPos.ZERO, 0F, profile) {};
        player.setPos(0.5, 64, 0.5);
        // In Minecraft yaw 90 faces negative x (west), and pitch 60 looks down at the floor within
        // reach.
        player.setYRot(90F);
        player.setXRot(60F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RealScaleVehicles.HOVERCRAFT_ITEM.get()));
        return player;
    }

    private static InteractionResult use(Level level, Player player) {
        // getResult() takes the InteractionResult out of the holder that use returns.
        return RealScaleVehicles.HOVERCRAFT_ITEM.get().use(level, player, InteractionHand.MAIN_HAND).getResult();
    }

    @Test
    void itemPlacesACraftWhereThePlayerLooks() {
        Level level = level(false, Blocks.STONE, 60, 63);
        ServerPlayer player = (ServerPlayer) player(level);
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        Item item = stack.getItem();
        GAME_EVENTS.clear();
        // In survival the server consumes the single item and places the craft on the floor top (y
        // 64) with the player's yaw, west of the player.
        assertEquals(InteractionResult.CONSUME, use(level, player));
        assertTrue(stack.isEmpty());
        List<Entity> crafts = level.getEntities(player, AROUND);
        HovercraftEntity craft = assertInstanceOf(HovercraftEntity.class, crafts.get(0));
        assertEquals(90F, craft.getYRot());
        assertEquals(64.0, craft.getY(), 1e-9);
        assertTrue(craft.getX() < 0.0, "west of the player, where it looks");
        // The placement posts ENTITY_PLACE first, with the player as its cause.
        assertSame(GameEvent.ENTITY_PLACE, GAME_EVENTS.get(0).getVanillaEvent());
        assertSame(player, GAME_EVENTS.get(0).getCause());
        assertEquals(1, player.getStats().getValue(Stats.ITEM_USED.get(item)));

        // instabuild is creative mode; the same look direction now hits the spot the first craft
        // occupies.
        player.getAbilities().instabuild = true;
        ItemStack creative = new ItemStack(item);
        player.setItemInHand(InteractionHand.MAIN_HAND, creative);
        assertEquals(InteractionResult.FAIL, use(level, player), "the first craft is in the way");
        // Yaw -90 faces east, onto free floor, so the second craft fits.
        player.setYRot(-90F);
        assertEquals(InteractionResult.CONSUME, use(level, player));
        assertEquals(1, creative.getCount(), "creative keeps the stack");
        assertEquals(2, level.getEntities(player, AROUND).size());
        assertEquals(2, player.getStats().getValue(Stats.ITEM_USED.get(item)));
        // Pitch -60 looks up into empty air, so the ray finds no block and the item passes.
        player.setXRot(-60F);
        assertEquals(InteractionResult.PASS, use(level, player), "nothing in reach");

        Level client = level(true, Blocks.STONE, 60, 63);
        Player clientPlayer = player(client);
        // On the client side use reports SUCCESS but spawns nothing and leaves the stack at one.
        assertEquals(InteractionResult.SUCCESS, use(client, clientPlayer));
        assertTrue(client.getEntities(clientPlayer, AROUND).isEmpty());
        assertEquals(1, clientPlayer.getItemInHand(InteractionHand.MAIN_HAND).getCount());
    }

    @Test
    void craftTicksLikeABoatAndLiftsWhenRiddenInWater() {
        // Water from y 56 to 63 over stone at 55; both crafts start inside the water at y 58.
        Level wet = level(false, Blocks.WATER, 56, 63);
        HovercraftEntity idle = RealScaleVehicles.HOVERCRAFT.get().create(wet);
        HovercraftEntity ridden = RealScaleVehicles.HOVERCRAFT.get().create(wet);
        idle.setPos(-4.0, 58.0, 0.0);
        ridden.setPos(4.0, 58.0, 0.0);
        // Only the second craft gets a rider, so the two differ only in being ridden.
        player(wet).startRiding(ridden);
        idle.tick();
        ridden.tick();
        assertTrue(idle.getDeltaMovement().y < 0.14);
        // One tick gives the ridden craft exactly 0.14 upward speed, while the idle one stays
        // below that.
        assertEquals(0.14, ridden.getDeltaMovement().y, 1e-9);
        for (int i = 0; i < 10; i++) {
            idle.tick();
            ridden.tick();
        }
        // After eleven ticks in all, the lift has carried the ridden craft more than half a block
        // above the idle one.
        assertTrue(ridden.getY() > idle.getY() + 0.5);

        // Ridden through shallow water into a stone wall on the floor: lifted over it.
        Level shallow = level(false, Blocks.WATER, 64, 64);
        // A stone wall at x 2, z -1 to 2, on the same layer as the single water layer, directly in
        // the craft's path.
        for (int z = -1; z <= 2; z++) shallow.setBlock(new BlockPos(2, 64, z), Blocks.STONE.defaultBlockState(), 3);
        HovercraftEntity pushed = RealScaleVehicles.HOVERCRAFT.get().create(shallow);
        pushed.setPos(0.5, 64.0, 0.5);
        // Heading +x at one block per tick while falling at 0.5; the ride must turn that into a
        // 0.22 climb.
        pushed.setDeltaMovement(1.0, -0.5, 0.0);
        player(shallow).startRiding(pushed);
        pushed.tick();
        assertEquals(0.22, pushed.getDeltaMovement().y, 1e-9);
    }

    @Test
    void craftDropsTheHovercraftAndRendersAsABoat() {
        HovercraftEntity craft = RealScaleVehicles.HOVERCRAFT.get().create(level(false, Blocks.STONE, 60, 63));
        // Both checks are combined in one assertion: the pick result is the hovercraft item, and a
        // renderer map built with a null context maps the entity type to a boat renderer.
        assertTrue(craft.getPickResult().getItem() == RealScaleVehicles.HOVERCRAFT_ITEM.get()
                && EntityRenderers.createEntityRenderers(null).get(RealScaleVehicles.HOVERCRAFT.get()) instanceof BoatRenderer);
    }
}
