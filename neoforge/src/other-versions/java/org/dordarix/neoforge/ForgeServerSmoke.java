/*
 * Runs after server start only when REALSCALE_FORGE_CI_SMOKE is "server", and throws
 * IllegalStateException at the first check that fails. It first requires a SkyOceanBiomeSource
 * behind m_129783_(). It then gathers realscale template ids under architecture/ and urban/ and
 * checks their counts. Each id's packaged NBT is read directly to check its DataVersion and
 * palette, then loaded through the manager to check its size. On success it prints a marker and
 * calls m_7570_(false).
 */
package org.dordarix.neoforge;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Opt-in, clean CI server gate for real packaged template NBT and palette state. */
@Mod.EventBusSubscriber(modid = "realscale")
public final class ForgeServerSmoke {
    private ForgeServerSmoke() {
    }

    @SubscribeEvent
    public static void verify(ServerStartedEvent event) {
        if (!"server".equals(System.getenv("REALSCALE_FORGE_CI_SMOKE"))) {
            return;
        }

        MinecraftServer server = event.getServer();
        if (!(server.m_129783_().m_7726_().m_8481_().m_62218_() instanceof SkyOceanBiomeSource)) {
            throw new IllegalStateException("RealScale preset not active");
        }
        StructureTemplateManager manager = server.m_236738_();
        // distinct() keeps a listed id from being counted or checked twice.
        List<ResourceLocation> ids = manager.m_230355_()
            .filter(id -> id.m_135827_().equals("realscale"))
            .filter(id -> id.m_135815_().startsWith("architecture/") || id.m_135815_().startsWith("urban/"))
            .distinct()
            .toList();
        long architecture = ids.stream().filter(id -> id.m_135815_().startsWith("architecture/")).count();
        // Every kept id that is not architecture/ starts with urban/, so the remainder is the
        // urban count; 100/4 passes, while 100/3 or 101/4 throws.
        long urban = ids.size() - architecture;
        if (architecture != 100 || urban != 4) {
            throw new IllegalStateException("Unexpected template counts " + architecture + "/" + urban);
        }
        for (ResourceLocation id : ids) {
            // Maps an id to its file path, e.g. realscale:urban/x becomes
            // realscale:structures/urban/x.nbt.
            ResourceLocation resourceId = new ResourceLocation(id.m_135827_(), "structures/" + id.m_135815_() + ".nbt");
            Resource resource = server.m_177941_().m_213713_(resourceId)
                .orElseThrow(() -> new IllegalStateException("Missing packaged NBT " + resourceId));
            // An IOException from opening or parsing is rethrown as IllegalStateException naming
            // the template.
            try (InputStream stream = resource.m_215507_()) {
                CompoundTag nbt = NbtIo.m_128939_(stream);
                if (nbt.m_128451_("DataVersion") != 3465) {
                    throw new IllegalStateException("Wrong DataVersion in " + id);
                }
                // 10 is the compound tag type
                ListTag palette = nbt.m_128437_("palette", 10);
                if (palette.isEmpty()) {
                    throw new IllegalStateException("Empty palette in " + id);
                }
                for (int i = 0; i < palette.size(); i++) {
                    // Each entry's Name is parsed with m_135820_; a null id or one absent from
                    // f_256975_ rejects the whole template.
                    ResourceLocation blockId = ResourceLocation.m_135820_(palette.m_128728_(i).m_128461_("Name"));
                    if (blockId == null || !BuiltInRegistries.f_256975_.m_7804_(blockId)) {
                        throw new IllegalStateException("Unsupported palette block " + blockId + " in " + id);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Could not read " + id, e);
            }
            // Loading through the manager checks that the id also resolves as a template; a size
            // of zero or less on any axis counts as empty.
            StructureTemplate template = manager.m_230407_(id)
                .orElseThrow(() -> new IllegalStateException("Missing template " + id));
            Vec3i size = template.m_163801_();
            if (size.m_123341_() <= 0 || size.m_123342_() <= 0 || size.m_123343_() <= 0) {
                throw new IllegalStateException("Empty template " + id);
            }
        }
        System.out.println("FORGE_SERVER_TEMPLATE_SMOKE_OK architecture=" + architecture + " urban=" + urban);
        server.m_7570_(false);
    }
}
