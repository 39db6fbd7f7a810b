/*
 * Keeps web sessions and login throttling in memory, in ConcurrentHashMaps shared across threads.
 * createSession issues a random session token plus a separate CSRF token. Each getSession or
 * validCsrf on a live token pushes its expiry forward by the timeout, giving a sliding window.
 * Expired sessions are dropped when looked up and swept when a session is created.
 * canAttemptLogin, recordFailure and recordSuccess track failures per address, while authenticate
 * only compares credentials.
 */
package com.zallara.miniboardx.web;

import com.zallara.miniboardx.util.JavaCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WebSessionManager {
    private final SecureRandom random = new SecureRandom();
    /**
     * Keyed by session token; values are immutable and replaced on refresh.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Keyed by client address; an entry whose lockedUntil is null is still counting failures.
     */
    private final Map<String, LoginAttempt> attempts = new ConcurrentHashMap<>();
    private final Duration timeout;
    private final int maxFailures;
    private final Duration lockout;

    public WebSessionManager(int timeoutMinutes) {
        // Defaults: five failures trigger a ten-minute lockout.
        this(timeoutMinutes, 5, 10);
    }

    public WebSessionManager(int timeoutMinutes, int maxFailures, int lockoutMinutes) {
        // Each setting is clamped to at least 1, so a zero or negative input becomes one minute or
        // one failure.
        this.timeout = Duration.ofMinutes(Math.max(1, timeoutMinutes));
        this.maxFailures = Math.max(1, maxFailures);
        this.lockout = Duration.ofMinutes(Math.max(1, lockoutMinutes));
    }

    public Session createSession(String username) {
        // Creation is the only point where every expired session is swept; otherwise one goes only
        // when its own token is looked up.
        cleanup();
        String token = token();
        String csrf = token();
        Session session = new Session(username, token, csrf, Instant.now().plus(timeout));
        sessions.put(token, session);
        return session;
    }

    public Session getSession(String token) {
        if (token == null || token.trim().isEmpty()) return null;
        Session session = sessions.get(token);
        if (session == null) return null;
        // An expired session is removed at once and treated as absent.
        if (Instant.now().isAfter(session.expiresAt())) {
            sessions.remove(token);
            return null;
        }
        // computeIfPresent refreshes only a session still stored, so a concurrent logout holds.
        return sessions.computeIfPresent(token, (key, current) -> current.withExpiry(Instant.now().plus(timeout)));
    }

    public void remove(String token) {
        if (token != null) sessions.remove(token);
    }

    public boolean validCsrf(String token, String csrf) {
        // Validating also refreshes the session's expiry through getSession. A null csrf is
        // compared as empty, so it fails against any issued token.
        Session session = getSession(token);
        return session != null && constantEquals(session.csrfToken(), csrf == null ? "" : csrf);
    }

    public boolean canAttemptLogin(String address) {
        LoginAttempt attempt = attempts.get(address);
        if (attempt == null) return true;
        // Still locked: refuse without touching the record.
        if (attempt.lockedUntil() != null && Instant.now().isBefore(attempt.lockedUntil())) return false;
        // The lock has elapsed, so clearing the record restarts the failure count at zero.
        if (attempt.lockedUntil() != null) attempts.remove(address);
        return true;
    }

    public void recordFailure(String address) {
        LoginAttempt previous = attempts.getOrDefault(address, new LoginAttempt(0, null));
        int failures = previous.failures() + 1;
        // With the defaults, failures 1 to 4 store no lock and the fifth sets lockedUntil to now
        // plus ten minutes. Any later failure pushes the lock out again.
        Instant lockedUntil = failures >= maxFailures ? Instant.now().plus(lockout) : null;
        attempts.put(address, new LoginAttempt(failures, lockedUntil));
    }

    public void recordSuccess(String address) { attempts.remove(address); }
    /**
     * When JavaCompat.isBlank reports the expected password as blank, login always fails.
     * Otherwise the user and the password are both compared through constantEquals.
     */
    public boolean authenticate(String expectedUser, String expectedPassword, String user, String password) { return !JavaCompat.isBlank(expectedPassword) && constantEquals(expectedUser, user) && constantEquals(expectedPassword, password); }

    private void cleanup() {
        Instant now = Instant.now();
        Iterator<Map.Entry<String, Session>> iterator = sessions.entrySet().iterator();
        while (iterator.hasNext()) {
            if (now.isAfter(iterator.next().getValue().expiresAt())) iterator.remove();
        }
    }

    private String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        // Thirty-two random bytes encode to 43 URL-safe characters with no padding, so the token
        // needs no escaping in a URL.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Null is compared as empty. MessageDigest.isEqual takes time that does not depend on where
     * the bytes differ.
     */
    private boolean constantEquals(String a, String b) {
        byte[] left = (a == null ? "" : a).getBytes(StandardCharsets.UTF_8);
        byte[] right = (b == null ? "" : b).getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(left, right);
    }

    /**
     * Immutable; a changed expiry produces a new instance through withExpiry.
     */
    public static final class Session {
        private final String username;
        private final String token;
        private final String csrfToken;
        private final Instant expiresAt;

        public Session(String username, String token, String csrfToken, Instant expiresAt) {
            this.username = username;
            this.token = token;
            this.csrfToken = csrfToken;
            this.expiresAt = expiresAt;
        }

        Session withExpiry(Instant expiry) { return new Session(username, token, csrfToken, expiry); }
        public String username() { return username; }
        public String token() { return token; }
        public String csrfToken() { return csrfToken; }
        public Instant expiresAt() { return expiresAt; }
    }

    /**
     * A null lockedUntil means the address has not yet reached the failure limit.
     */
    private static final class LoginAttempt {
        private final int failures;
        private final Instant lockedUntil;

        private LoginAttempt(int failures, Instant lockedUntil) {
            this.failures = failures;
            this.lockedUntil = lockedUntil;
        }

        private int failures() { return failures; }
        private Instant lockedUntil() { return lockedUntil; }
    }
}
