/*
 * Captures a bundle's symbolic name and version once, at construction, and returns them unchanged
 * through the InstallArtifact getters.
 */
package org.eclipse.virgo.kernel.install.artifact;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Default implementation of {@link InstallArtifact}.
 */
public class InstallArtifactImpl implements InstallArtifact {

    private String name;

    private Version version;

    public InstallArtifactImpl(Bundle artifact) {
        // A null bundle leaves both fields null, so both getters then return null.
        if (artifact != null) {
            this.name = artifact.getSymbolicName();
            this.version = artifact.getVersion();
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Version getVersion() {
        return this.version;
    }
}
