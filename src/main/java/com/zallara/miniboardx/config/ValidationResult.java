/*
 * Collects validation entries in insertion order and returns them filtered by severity as
 * formatted strings. The result counts as valid only when there are no error entries, so warnings
 * and info never block it.
 */
package com.zallara.miniboardx.config;

import com.zallara.miniboardx.util.JavaCompat;

import java.util.ArrayList;
import java.util.List;

public final class ValidationResult {
    private final List<ValidationError> entries = new ArrayList<ValidationError>();
    public void error(String path, String message) { entries.add(new ValidationError(path, message, ValidationError.Severity.ERROR)); }
    public void warning(String path, String message) { entries.add(new ValidationError(path, message, ValidationError.Severity.WARNING)); }
    public void info(String path, String message) { entries.add(new ValidationError(path, message, ValidationError.Severity.INFO)); }
    /**
     * Filters and formats every entry again on each call just to test whether any errors exist.
     */
    public boolean valid() { return errors().isEmpty(); }
    public List<ValidationError> entries() { return JavaCompat.copyList(entries); }
    public List<String> errors() { return formatted(ValidationError.Severity.ERROR); }
    public List<String> warnings() { return formatted(ValidationError.Severity.WARNING); }
    public List<String> info() { return formatted(ValidationError.Severity.INFO); }
    /**
     * Builds a new list on every call and keeps insertion order within the chosen severity.
     */
    private List<String> formatted(ValidationError.Severity severity) {
        List<String> out = new ArrayList<String>();
        for (ValidationError entry : entries) if (entry.severity() == severity) out.add(entry.format());
        return out;
    }
}
