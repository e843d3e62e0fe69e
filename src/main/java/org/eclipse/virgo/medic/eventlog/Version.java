/*
 * Declares an empty public Version class holding no state or behaviour.
 */
package org.eclipse.virgo.medic.eventlog;

public class Version {
}
