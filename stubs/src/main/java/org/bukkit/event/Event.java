// Stand-in for the server API, cut to what MiniBoardX uses.
package org.bukkit.event;

public abstract class Event {
}
