/*
 * Immutable entry of a validation report, holding a config path, a message and a severity of
 * error, warning or info. format prefixes the message with the path and a colon unless the path is
 * blank, for example "web.port: must be between 1 and 65535".
 */
package com.zallara.miniboardx.config;

import com.zallara.miniboardx.util.JavaCompat;

public final class ValidationError {
    public enum Severity { ERROR, WARNING, INFO }
    private final String path;
    private final String message;
    private final Severity severity;
    public ValidationError(String path, String message, Severity severity) {
        this.path = path; this.message = message; this.severity = severity;
    }
    public String format() { return JavaCompat.isBlank(path) ? message : path + ": " + message; }
    public String path() { return path; }
    public String message() { return message; }
    public Severity severity() { return severity; }
}
