/*
 * Defines one callback per step of an artifact's install, resolve, start, stop and uninstall, each
 * given the artifact as an InstallArtifact. The start, stop and uninstall failure callbacks also
 * receive the causing Throwable, while install and resolve failures carry only the artifact.
 * Unresolving has a single callback with no matching before or failure step.
 */
package org.eclipse.virgo.kernel.install.artifact;

/**
 * {@link InstallArtifactLifecycleListener} is notified of state changes in an artifact as it is installed.
 */
public interface InstallArtifactLifecycleListener {

    void onInstalling(InstallArtifact artifactIdentity);

    void onInstallFailed(InstallArtifact artifactIdentity);

    void onInstalled(InstallArtifact artifactIdentity);

    void onResolving(InstallArtifact artifactIdentity);

    void onResolveFailed(InstallArtifact artifactIdentity);

    void onResolved(InstallArtifact artifactIdentity);

    void onStarting(InstallArtifact artifactIdentity);

    void onStartFailed(InstallArtifact artifactIdentity, Throwable cause);

    /**
     * Reported apart from onStartFailed and, unlike it, carries no cause.
     */
    void onStartAborted(InstallArtifact artifactIdentity);

    void onStarted(InstallArtifact artifactIdentity);

    void onStopping(InstallArtifact artifactIdentity);

    void onStopFailed(InstallArtifact artifactIdentity, Throwable cause);

    void onStopped(InstallArtifact artifactIdentity);

    void onUnresolved(InstallArtifact artifactIdentity);

    void onUninstalling(InstallArtifact artifactIdentity);

    void onUninstallFailed(InstallArtifact artifactIdentity, Throwable cause);

    void onUninstalled(InstallArtifact artifactIdentity);

}
