/*
 * Checked exception signalling that a platform bundle could not be found or started.
 */
package com.vmware.o6jia.context.web;

class ArtifactDeploymentException extends Exception {
    ArtifactDeploymentException(String msg) {
        super(msg);
    }
}
