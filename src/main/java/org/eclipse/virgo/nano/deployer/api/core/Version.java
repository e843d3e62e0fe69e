/*
 * Declares a public Version class with no fields or methods.
 */
package org.eclipse.virgo.nano.deployer.api.core;

public class Version {
}
