// Stand-in for NeoForge 21.1's net.neoforged.fml.loading.moddiscovery.ModInfo (host API); not RealScale code.
package net.neoforged.fml.loading.moddiscovery;

/** One [[mods]] entry of a mods.toml. */
public final class ModInfo {
    private final String modId;
    private final String version;

    public ModInfo(String modId, String version) {
        this.modId = modId;
        this.version = version;
    }

    public String getModId() { return modId; }

    public String getVersion() { return version; }
}
