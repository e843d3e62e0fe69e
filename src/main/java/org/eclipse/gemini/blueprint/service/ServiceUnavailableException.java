package org.eclipse.gemini.blueprint.service;

/**
 * Exception thrown by proxies when an OSGi service cannot be discovered or no longer exists.
 */
public class ServiceUnavailableException extends RuntimeException {
}
