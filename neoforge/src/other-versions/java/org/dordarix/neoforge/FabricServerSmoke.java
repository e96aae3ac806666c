/*
 * Runs a one-shot server check after startup, and only when the environment variable
 * REALSCALE_FABRIC_CI_SMOKE is "server". verify requires a SkyOceanBiomeSource, then collects the
 * realscale .nbt resources under architecture/ and urban/ and demands exactly 100 and 4 of them.
 * It reads each file and checks its DataVersion and palette block names. It then confirms that the
 * manager from method_27727 lists and loads every template with a non-zero size. Any failed check
 * throws IllegalStateException. Otherwise it prints an OK line and calls method_3747(false).
 */
package org.dordarix.neoforge;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_2382;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3485;
import net.minecraft.class_3499;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class FabricServerSmoke {
    private FabricServerSmoke() {}

    public static void register() {
        // The SERVER_STARTED callback receives the started server, so verify runs once per server
        // start.
        ServerLifecycleEvents.SERVER_STARTED.register(FabricServerSmoke::verify);
    }

    public static void verify(MinecraftServer server) {
        // Any other value, or an unset variable, returns at once, so ordinary servers run none of
        // the checks.
        if (!"server".equals(System.getenv("REALSCALE_FABRIC_CI_SMOKE"))) return;
        if (!(server.method_30002().method_14178().method_12129().method_12098() instanceof SkyOceanBiomeSource)) {
            throw new IllegalStateException("RealScale preset not active");
        }
        class_3300 resourceManager = server.method_34864();
        Map<class_2960, class_3298> packagedResources = resourceManager.method_14488("structure", location -> location.method_12836().equals("realscale"));
        HashMap<class_2960, class_2960> resourceIdsByTemplate = new HashMap<>();
        for (class_2960 resourceId : packagedResources.keySet()) {
            String path = resourceId.method_12832();
            // A leading "structure/" is stripped, and files without .nbt or outside architecture/
            // and urban/ are skipped; for example structure/urban/x.nbt becomes template path
            // urban/x in the same namespace.
            if (path.startsWith("structure/")) path = path.substring("structure/".length());
            if (!path.endsWith(".nbt")) continue;
            String templatePath = path.substring(0, path.length() - ".nbt".length());
            if (!templatePath.startsWith("architecture/")
                    && !templatePath.startsWith("urban/")) continue;
            class_2960 templateId = class_2960.method_60655(resourceId.method_12836(),
                    templatePath);
            // The map is keyed by template id so later loops can recover the original resource id;
            // a later duplicate template path replaces the earlier entry.
            resourceIdsByTemplate.put(templateId, resourceId);
        }
        // Sorting by string form keeps the order of checks and error messages the same across
        // runs.
        List<class_2960> ids = resourceIdsByTemplate.keySet().stream()
                .sorted(Comparator.comparing(class_2960::toString)).toList();
        long architecture = ids.stream()
                .filter(id -> id.method_12832().startsWith("architecture/")).count();
        long urban = ids.stream().filter(id -> id.method_12832().startsWith("urban/")).count();
        // Both counts must match exactly; the message adds the number of matched realscale
        // resources and up to eight raw keys to show what was actually found.
        if (architecture != 100 || urban != 4) {
            throw new IllegalStateException("Unexpected packaged template counts " + architecture
                    + "/" + urban + "; matching realscale resources=" + packagedResources.size()
                    + "; sample paths=" + packagedResources.keySet().stream().limit(8).toList());
        }
        class_3485 manager = server.method_27727();
        manager.method_29300(resourceManager);
        List<class_2960> managerIds = manager.method_44226()
                .filter(id -> id.method_12836().equals("realscale")).toList();
        // Manager ids are trimmed the same way as resource paths, dropping "structure/" and ".nbt"
        // when present, so both sides key on a path such as architecture/x.
        HashMap<String, class_2960> managerIdsByPath = new HashMap<>();
        for (class_2960 managerId : managerIds) {
            String path = managerId.method_12832();
            if (path.startsWith("structure/")) path = path.substring("structure/".length());
            if (path.endsWith(".nbt")) path = path.substring(0, path.length() - ".nbt".length());
            managerIdsByPath.put(path, managerId);
        }
        System.out.println("FABRIC_TEMPLATE_MANAGER_DIAGNOSTIC count=" + managerIds.size()
                + " sample=" + managerIds.stream().limit(8).toList());
        // Unsupported names are gathered across every template rather than failing on the first,
        // so one run reports them all, with up to 80 listed in the message.
        ArrayList<String> unsupportedBlocks = new ArrayList<>();
        for (class_2960 id : ids) {
            class_2960 resourceId = resourceIdsByTemplate.get(id);
            class_3298 resource = packagedResources.get(resourceId);
            if (resource == null) {
                throw new IllegalStateException("Missing packaged NBT resource " + resourceId);
            }
            try (InputStream stream = resource.method_14482()) {
                class_2487 nbt = class_2507.method_10629(stream, class_2505.method_53898());
                // Each template must carry DataVersion 3955 exactly and a non-empty palette.
                if (nbt.method_10550("DataVersion") != 3955) {
                    throw new IllegalStateException("Wrong DataVersion in " + id);
                }
                class_2499 palette = nbt.method_10554("palette", 10);
                if (palette.isEmpty()) throw new IllegalStateException("Empty palette in " + id);
                for (int index = 0; index < palette.size(); index++) {
                    // A Name that method_12829 cannot parse, or that field_41175 does not contain,
                    // is recorded with its template id.
                    String rawBlockId = palette.method_10602(index).method_10558("Name");
                    class_2960 blockId = class_2960.method_12829(rawBlockId);
                    if (blockId == null || !class_7923.field_41175.method_10250(blockId)) {
                        unsupportedBlocks.add(rawBlockId + " in " + id);
                    }
                }
            } catch (IOException exception) {
                // Read errors are rethrown unchecked with the template id, keeping the original
                // cause.
                throw new IllegalStateException("Could not read " + id, exception);
            }
        }
        if (!unsupportedBlocks.isEmpty()) {
            throw new IllegalStateException("Unsupported palette blocks (" + unsupportedBlocks.size()
                    + "): " + unsupportedBlocks.stream().limit(80).toList());
        }
        // The second pass starts only after every NBT file passed, and it looks each template up
        // by path alone, without namespace.
        for (class_2960 id : ids) {
            class_2960 resourceId = resourceIdsByTemplate.get(id);
            class_2960 managerId = managerIdsByPath.get(id.method_12832());
            if (managerId == null) {
                throw new IllegalStateException("StructureTemplateManager did not enumerate " + id
                        + "; manager templates=" + managerIds.size()
                        + "; sample=" + managerIds.stream().limit(12).toList());
            }
            // An empty Optional from method_15094 fails with both the manager id and the resource
            // id.
            class_3499 template = manager.method_15094(managerId).orElseThrow(
                    () -> new IllegalStateException("StructureTemplateManager could not load "
                            + managerId + "; resource=" + resourceId));
            class_2382 size = template.method_15160();
            // All three components of the size must be positive; a zero on any axis counts as an
            // empty template.
            if (size.method_10263() <= 0 || size.method_10264() <= 0 || size.method_10260() <= 0) {
                throw new IllegalStateException("Empty template " + id);
            }
        }
        // The OK marker is printed only after every check above passed, just before
        // method_3747(false).
        System.out.println("FABRIC_SERVER_TEMPLATE_SMOKE_OK architecture=" + architecture
                + " urban=" + urban);
        server.method_3747(false);
    }
}
