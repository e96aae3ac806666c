// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.player.Player (host API); not RealScale code.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A player; the server and client players extend it. */
public abstract class Player extends LivingEntity {
    private final Abilities abilities = new Abilities();

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        setYRot(yRot);
    }

    public Abilities getAbilities() { return abilities; }

    /** How far the player reaches blocks (the attribute's default). */
    public double blockInteractionRange() { return 4.5; }

    public void awardStat(Stat<?> stat) { awardStat(stat, 1); }

    /** Counted only by the server's player, which overrides this. */
    public void awardStat(Stat<?> stat, int increment) {
    }
}
