package org.eclipse.virgo.kernel.install.artifact;

import org.osgi.framework.Version;

/**
 * Interface representing an artifact in the process of being installed (or possibly already installed). Used
 * by {@link InstallArtifactLifecycleListener}s to identify the artifact that is changing state during the
 * installation.
 */
public interface InstallArtifact {

    /**
     * Returns the symbolic name; in the default implementation this is null when built from a null
     * bundle.
     */
    String getName();

    Version getVersion();
}
