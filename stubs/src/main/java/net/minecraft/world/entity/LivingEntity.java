// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.LivingEntity (host API); not RealScale code.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import java.util.EnumMap;
import java.util.Map;

public abstract class LivingEntity extends Entity {
    private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public ItemStack getItemInHand(InteractionHand hand) { return hands.getOrDefault(hand, ItemStack.EMPTY); }

    /**
     * The stack is only stored in this map; Minecraft puts it in the entity's equipment slot.
     */
    public void setItemInHand(InteractionHand hand, ItemStack stack) { hands.put(hand, stack); }
}
