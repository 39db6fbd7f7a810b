package com.zallara.miniboardx.database;

/**
 * One web editor action. The timestamp is in epoch milliseconds.
 */
public final class AuditLogEntry {
    private final long id;
    private final long timestamp;
    private final String actor;
    private final String action;
    private final String ip;
    private final String details;

    public AuditLogEntry(long id, long timestamp, String actor, String action, String ip, String details) {
        this.id = id;
        this.timestamp = timestamp;
        this.actor = actor;
        this.action = action;
        this.ip = ip;
        this.details = details;
    }

    public long id() { return id; }
    public long timestamp() { return timestamp; }
    public String actor() { return actor; }
    public String action() { return action; }
    public String ip() { return ip; }
    public String details() { return details; }
}
