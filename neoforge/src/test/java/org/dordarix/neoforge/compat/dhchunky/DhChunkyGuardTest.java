/*
 * Exercises the DH/Chunky guard without loading either mod. Mod presence is faked by adding
 * ModInfo entries to the loading mod list, and Chunky's readiness by ChunkyProvider's static
 * field. DH's hooks are driven by invoking the mixin's HEAD and TAIL handlers by reflection on an
 * instance. The guard's counters are read back through the dhchunkyguard command, whose replies
 * are captured from a fresh dispatcher on each run. Both tests change shared state and restore it
 * in finally blocks.
 */
package org.dordarix.neoforge.compat.dhchunky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.dordarix.neoforge.LoadedMod;
import org.dordarix.neoforge.compat.dhchunky.mixin.ChunkyLifecycleSetupMixin;
import org.dordarix.neoforge.compat.dhchunky.mixin.DhChunkyMixinConfigPlugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.popcraft.chunky.ChunkyProvider;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The DH/Chunky guard: the mixin plugin's decision, the setup hook on a stand-in DH accessor, the command's report. */
class DhChunkyGuardTest {
    /**
     * The class name passed to shouldApplyMixin as the mixin target.
     */
    private static final String TARGET = "com.seibel.distanthorizons.core.wrapperInterfaces.modAccessor.AbstractChunkyAccessor";

    @BeforeAll
    static void load() {
        LoadedMod.ensureLoaded();
    }

    @Test
    void pluginAppliesOnlyForTheSupportedPair() {
        DhChunkyMixinConfigPlugin plugin = new DhChunkyMixinConfigPlugin();
        String mixin = ChunkyLifecycleSetupMixin.class.getName();
        // This is the live loading mod list. Entries added here are what the plugin sees, and the
        // finally block removes them so other tests find the list unchanged.
        List<ModInfo> mods = FMLLoader.getLoadingModList().getMods();
        ModInfo dh = new ModInfo("distanthorizons", "3.3.3-b+1.21.1");
        ModInfo chunky = new ModInfo("chunky", "1.4.23");
        ModInfo newerDh = new ModInfo("distanthorizons", "3.3.30");
        try {
            // The plugin applies only with both mods present and this exact DH version. DH alone
            // is refused, and so is DH 3.3.30 with Chunky, though it is a later number.
            assertFalse(plugin.shouldApplyMixin(TARGET, mixin));
            mods.add(dh);
            assertFalse(plugin.shouldApplyMixin(TARGET, mixin));
            mods.add(chunky);
            assertTrue(plugin.shouldApplyMixin(TARGET, mixin));
            mods.remove(dh);
            mods.add(newerDh);
            assertFalse(plugin.shouldApplyMixin(TARGET, mixin));
        } finally {
            mods.removeAll(List.of(dh, chunky, newerDh));
        }
    }

    @Test
    void setupWaitsForChunkyAndTheCommandReportsIt() throws Exception {
        // An anonymous subclass is enough to get an instance of the mixin class to invoke the
        // hooks on.
        ChunkyLifecycleSetupMixin accessor = new ChunkyLifecycleSetupMixin() {};
        // listenerBound is set by hand later, in place of DH's own listener binding.
        Field bound = ChunkyLifecycleSetupMixin.class.getDeclaredField("listenerBound");
        bound.setAccessible(true);
        assertTrue(head(accessor), "Chunky not loaded: DH's setup is cancelled");
        assertTrue(head(accessor), "cancelled again, by the 50 ms backoff or by a second failed probe");
        assertEquals("RealScale DH-Chunky Guard: Chunky was not ready; native DH listener binding has not yet been observed. "
                + "Load or generate another chunk, then check status.", run("advice").get(0));
        // Waits past the 50 ms backoff so the next HEAD call probes again instead of being
        // skipped.
        Thread.sleep(120);
        try {
            // Any non-null object makes ChunkyProvider.get return instead of throwing. The finally
            // resets it because the field is static.
            ChunkyProvider.chunky = new Object();
            assertFalse(head(accessor), "Chunky loaded: DH's setup goes ahead");
        } finally {
            ChunkyProvider.chunky = null;
        }
        // After binding, both TAIL calls run but the status shows one native bind, and the next
        // HEAD goes ahead even with Chunky unset again.
        bound.setBoolean(accessor, true);
        tail(accessor);
        tail(accessor);
        assertFalse(head(accessor));
        String status = run("status").get(0);
        Matcher counts = Pattern.compile("enabled=true probes=(\\d+) notReady=(\\d+) deferred=2 backoffSkips=(\\d+) readySignals=1 nativeBindsSinceLaunch=1 ").matcher(status);
        assertTrue(counts.find(), status);
        // Whether the second call fell inside the backoff decides whether it probed or skipped.
        int skips = Integer.parseInt(counts.group(3));
        // The first and third HEAD calls probe, and the second either probes or is skipped, so
        // probes + skips is 3. notReady + skips is 2 because only the first two could fail. The
        // fourth HEAD, after binding, adds to neither count.
        assertEquals(List.of(3, 2), List.of(Integer.parseInt(counts.group(1)) + skips, Integer.parseInt(counts.group(2)) + skips), status);
        assertTrue(run("advice").get(0).contains("listener binding was observed"));
    }

    /** Runs the HEAD hook as the mixin would and tells whether it cancelled DH's setup. */
    private static boolean head(ChunkyLifecycleSetupMixin accessor) throws Exception {
        // Cancellable, because the HEAD hook cancels DH's setup while Chunky is not ready.
        CallbackInfo ci = new CallbackInfo("tryRunFirstTimeSetup", true);
        hook("realscale$deferChunkyBindingUntilReady").invoke(accessor, ci);
        return ci.isCancelled();
    }

    private static void tail(ChunkyLifecycleSetupMixin accessor) throws Exception {
        // The TAIL hook gets a non-cancellable CallbackInfo.
        hook("realscale$confirmNativeDhListener").invoke(accessor, new CallbackInfo("tryRunFirstTimeSetup", false));
    }

    private static Method hook(String name) throws NoSuchMethodException {
        Method method = ChunkyLifecycleSetupMixin.class.getDeclaredMethod(name, CallbackInfo.class);
        method.setAccessible(true);
        return method;
    }

    private static List<String> run(String sub) throws CommandSyntaxException {
        Commands commands = new Commands();
        // Posting the event lets its listeners add dhchunkyguard to this new dispatcher. Each run
        // gets a fresh command tree, but the guard's counters carry over between runs.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(), Commands.CommandSelection.DEDICATED));
        List<String> replies = new ArrayList<>();
        // The command must return 1, and each message sent to the source is collected as plain
        // text.
        assertEquals(1, commands.getDispatcher().execute("dhchunkyguard " + sub, new CommandSourceStack(m -> replies.add(m.getString()))));
        return replies;
    }
}
