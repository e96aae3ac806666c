// Stand-in for NeoForge 21.1's net.neoforged.fml.loading.moddiscovery.ModInfo (host API); not RealScale code.
package net.neoforged.fml.loading.moddiscovery;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/** One [[mods]] entry of a mods.toml. */
public final class ModInfo {
    private final String modId;
    private final ArtifactVersion version;

    public ModInfo(String modId, String version) {
        this.modId = modId;
        this.version = new DefaultArtifactVersion(version);
    }

    public String getModId() { return modId; }

    public ArtifactVersion getVersion() { return version; }
}
