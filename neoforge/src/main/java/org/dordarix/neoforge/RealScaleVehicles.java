/*
 * Creates two deferred registers in the realscale namespace, one for entity types and one for
 * items, and adds the hovercraft to each. Nothing is registered until register(bus) hands both
 * registers to an event bus, and the public suppliers resolve only after that.
 */
package org.dordarix.neoforge;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the hovercraft entity and its item. */
public final class RealScaleVehicles {
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "realscale");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("realscale");

    /**
     * A misc-category entity, 1.375 wide and 0.5625 tall, built with its full namespaced id.
     */
    public static final Supplier<EntityType<HovercraftEntity>> HOVERCRAFT =
            ENTITIES.register("hovercraft", () -> EntityType.Builder
                    .<HovercraftEntity>of(HovercraftEntity::new, MobCategory.MISC)
                    .sized(1.375f, 0.5625f).clientTrackingRange(10)
                    .build("realscale:hovercraft"));
    /**
     * The item cannot stack; registerItem hands these properties to HovercraftItem::new.
     */
    public static final Supplier<Item> HOVERCRAFT_ITEM = ITEMS.registerItem(
            "hovercraft", HovercraftItem::new,
            new Item.Properties().stacksTo(1));

    /**
     * Call this once with the mod's event bus so that both registers take part in registration.
     */
    public static void register(final IEventBus bus) {
        ENTITIES.register(bus);
        ITEMS.register(bus);
    }

    private RealScaleVehicles() {}
}
