/*
 * Places a hovercraft entity where the player's line of sight meets a block, with the trace
 * stopping at fluids as well as solid blocks. use traces from the player's view and builds the
 * entity at the hit point, turned to the player's yaw. A blocked spot rejects the placement. Only
 * the server adds the entity and takes one item from the stack.
 */
package org.dordarix.neoforge;

import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class HovercraftItem extends Item {
    public HovercraftItem(Item.Properties properties) { super(properties); }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.ANY);
        // Hitting nothing returns pass and any non-block hit returns fail, so neither case spawns
        // anything or touches the stack.
        if (hit.getType() == HitResult.Type.MISS) return InteractionResultHolder.pass(stack);
        if (hit.getType() != HitResult.Type.BLOCK) return InteractionResultHolder.fail(stack);
        Vec3 position = hit.getLocation();
        HovercraftEntity craft = (HovercraftEntity) RealScaleVehicles.HOVERCRAFT.get().create(level);
        if (craft == null) return InteractionResultHolder.fail(stack);
        craft.setPos(position.x, position.y, position.z);
        craft.setYRot(player.getYRot());
        // The collision test runs on both sides with the entity already moved to the hit point, so
        // a blocked spot fails before anything is added to the level.
        if (!level.noCollision(craft, craft.getBoundingBox())) return InteractionResultHolder.fail(stack);
        // Spawning, the game event and the stack decrement happen only when level.isClientSide is
        // false. The stack is kept when instabuild is set.
        if (!level.isClientSide) {
            level.addFreshEntity(craft);
            level.gameEvent(player, GameEvent.ENTITY_PLACE, position);
            if (!player.getAbilities().instabuild) stack.shrink(1);
        }
        // The stat is awarded on both sides, and sidedSuccess reports success for whichever side
        // this call runs on.
        player.awardStat(Stats.ITEM_USED.get(this));
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
