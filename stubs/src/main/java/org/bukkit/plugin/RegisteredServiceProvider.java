// Stand-in for the server API, cut to what MiniBoardX uses.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    private T provider;

    public T getProvider() {
        return provider;
    }
}
