// Stand-in for the server API: a plain substitute for the host server's type of the same name, written for MiniBoardX builds and tests.
package org.bukkit.event;

/** Something that happened on the server. */
public abstract class Event {
}
