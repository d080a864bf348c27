/*
 * Empty public class with no members, state or behavior.
 */
package org.melrafen.installer.resources;

public class Resources {
}
