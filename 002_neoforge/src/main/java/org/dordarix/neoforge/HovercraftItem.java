package org.dordarix.neoforge;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3468;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5712;

public final class HovercraftItem extends class_1792 {
    public HovercraftItem(class_1792.class_1793 properties) { super(properties); }

    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        class_3965 hit = method_7872(level, player, class_3959.class_242.field_1347);
        // A miss returns a different result from a non-block hit. Only a block hit goes on to
        // place a craft.
        if (hit.method_17783() == class_239.class_240.field_1333) return class_1271.method_22430(stack);
        if (hit.method_17783() != class_239.class_240.field_1332) return class_1271.method_22431(stack);
        class_243 position = hit.method_17784();
        // The cast relies on the registered type creating a HovercraftEntity.
        HovercraftEntity craft = (HovercraftEntity) RealScaleVehicles.HOVERCRAFT.get().method_5883(level);
        if (craft == null) return class_1271.method_22431(stack);
        craft.method_5814(position.field_1352, position.field_1351, position.field_1350);
        craft.method_36456(player.method_36454());
        // If this check on the craft's box fails, nothing is spawned and the stack is left
        // untouched.
        if (!level.method_8587(craft, craft.method_5829())) return class_1271.method_22431(stack);
        // Spawning, the game event and the stack decrement happen only when level.field_9236 is
        // false. The stack is kept when field_7477 is set.
        if (!level.field_9236) {
            level.method_8649(craft);
            level.method_43275(player, class_5712.field_28738, position);
            if (!player.method_31549().field_7477) stack.method_7934(1);
        }
        // The use stat is recorded on both sides whenever a craft passes the box check.
        player.method_7259(class_3468.field_15372.method_14956(this));
        return class_1271.method_29237(stack, level.field_9236);
    }
}
