// Stand-in for the server API: a plain substitute for the host server's type of the same name, written for MiniBoardX builds and tests.
package org.bukkit.configuration;

/** Thrown when a configuration's text cannot be read: bad YAML, or a top level that is not a map. */
public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException() {
        super();
    }

    public InvalidConfigurationException(String msg) {
        super(msg);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }

    public InvalidConfigurationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
