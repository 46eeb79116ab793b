/*
 * Keeps one shared licence state for MonoEYE: a persisted LicenceRecord, a cached LicenceDecision
 * and a set of listeners. initialize must run first; it loads the record, computes a decision,
 * schedules syncRunnable and starts a boot sync, and every public query calls it so that order
 * holds. Syncs run on a background thread gated by syncInProgress: they enroll when ids are
 * missing, fetch server status, apply it to the record and renew the lease when active.
 * updateDecision turns the record plus clock-guarded trusted time into a state, persisting
 * snapshots and arming a one-time 60-second emergency window when a lease expires during a
 * session. Record changes happen under the instance monitor.
 */
package com.garvitro.monoeye.licence;

import app.base64url.Base64Url;
import app.base64url.CallbackAdapter;
import app.base64url.EnrollResult;
import app.base64url.FrameReceiver;
import app.base64url.JwtParts;
import app.base64url.LicenceListener;
import app.base64url.LicenceRecord;
import app.base64url.MultiTaskRunnable;
import app.base64url.TimedFlag;

import app.async.TaskRunnable;

import app.font.ClockGuard;

import app.licence.LicenceApi;

import api.LicenceResponse;

import dispatch.ListenerDispatch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Серверная лицензия MonoEYE: device-bound licence lease + challenge/response,
 * trusted UTC, clock-rollback guard и 60-секундный fail-closed EMERGENCY_STOP.
 */
public final class LicenceManager {
    public static final LicenceManager INSTANCE = new LicenceManager();
    /**
     * Minimum elapsed-realtime gap between persisted snapshots when updateDecision is not forced.
     */
    private static final long PERIODIC_CHECK_MS = 30_000L;
    /**
     * Length of the emergency window; added to trusted time as 60 seconds.
     */
    private static final long GRACE_MS = 60_000L;

    /**
     * Copy-on-write so iteration in updateDecision sees a stable snapshot while listeners are
     * added or removed from other threads.
     */
    public final CopyOnWriteArrayList<LicenceListener> listeners = new CopyOnWriteArrayList<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Claimed by requestSync with compareAndSet, so no new sync thread starts while it is true.
     */
    public final AtomicBoolean syncInProgress = new AtomicBoolean(false);
    /**
     * Posted to the main-thread handler 2 s after initialize.
     */
    public final MultiTaskRunnable syncRunnable = new MultiTaskRunnable(0, this);

    /**
     * Null until initialize; requestSync treats null as not initialised and does nothing.
     */
    public Context appContext;
    public CallbackAdapter store;
    /**
     * Replaced wholesale rather than mutated; each change builds a new LicenceRecord, and most
     * changes are written through store.
     */
    public LicenceRecord record;
    /**
     * Starts as PENDING so the change check in updateDecision always has a non-null previous
     * decision.
     */
    public LicenceDecision lastDecision = new LicenceDecision(
            LicenceState.PENDING,
            "…",
            "Ожидание активации",
            0L,
            0L
    );
    /**
     * Elapsed realtime of the last persisted snapshot, compared against PERIODIC_CHECK_MS.
     */
    public long lastCheckElapsedMillis;
    /**
     * Set after each successful sync; renewLease treats 0 as never synced and renews regardless of
     * remaining time.
     */
    public long lastSyncElapsedMillis;
    /**
     * True between beginValidSession and endSession; an expired lease during a session arms the
     * emergency window, which also clears this flag.
     */
    public boolean sessionActive;

    public static LicenceManager get() {
        return INSTANCE;
    }

    public void addListener(LicenceListener listener) {
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public void removeListener(LicenceListener listener) {
        listeners.remove(listener);
    }

    public synchronized void initialize(Context context) {
        // Idempotent: appContext doubles as the initialised flag, so later calls return at once
        // and ignore their context argument.
        if (appContext != null) return;
        appContext = context.getApplicationContext();
        store = new CallbackAdapter(appContext);
        // Persisted state is loaded before evaluating so the clock guard compares against the last
        // trusted snapshot.
        record = store.readState();
        // Forced so the boot-time trusted time is written as a fresh snapshot.
        updateDecision(true);
        handler.postDelayed(syncRunnable, 2_000L);
        requestSync("boot");
    }

    /**
     * Re-evaluates without forcing; a snapshot is written only if 30 s have passed or the tamper
     * status changed.
     */
    public synchronized LicenceDecision decision(Context context) {
        initialize(context);
        return updateDecision(false);
    }

    public synchronized boolean isMonoEyePermitted(Context context) {
        return decision(context).permitsMonoEye();
    }

    public synchronized String supportId(Context context) {
        initialize(context);
        // Prefers the enrolled id from the record; before enrollment it falls back to the
        // decision's support id, which is the placeholder.
        return !record.supportId.isEmpty() ? record.supportId : lastDecision.supportId;
    }

    public synchronized String serverChannel(Context context) {
        initialize(context);
        return record.channel;
    }

    /** Начало сеанса — точечная проверка trusted UTC. */
    public synchronized void beginValidSession(Context context) {
        // Only a VALID decision starts a session, so calling this during an emergency window does
        // not set the flag.
        LicenceDecision decision = decision(context);
        if (decision.state == LicenceState.VALID) {
            sessionActive = true;
        }
    }

    public synchronized void endSession() {
        sessionActive = false;
    }

    public void requestSync(String reason) {
        if (appContext == null) return;
        // Only the caller that flips the flag from false to true starts a thread; others return
        // silently.
        if (!syncInProgress.compareAndSet(false, true)) return;
        new Thread(new TaskRunnable(this, reason, 1, false), "monoeye-licence-sync").start();
    }

    /**
     * Network calls run outside the monitor and only record reads and writes are synchronized, so
     * queries are not blocked during I/O.
     */
    public static void performSync(LicenceManager manager, String reason) {
        try {
            LicenceRecord current;
            synchronized (manager) {
                current = manager.record;
            }
            // Enrolls only when either id is missing; an enroll failure is logged and the status
            // request still runs.
            if (current.supportId.isEmpty() || current.deviceId.isEmpty()) {
                try {
                    EnrollResult enrolled = LicenceApi.enroll(manager.appContext);
                    synchronized (manager) {
                        // Re-reads the record inside the lock and copies every other field from
                        // it, so concurrent updates made during enrollment are kept.
                        LicenceRecord previous = manager.record;
                        manager.record = new LicenceRecord(previous.lease, (String) enrolled.supportId,
                                (String) enrolled.deviceId, previous.channel, previous.trustedTimeMillis,
                                previous.elapsedAtSnapshot, previous.emergencyEndsAt, previous.tampered,
                                previous.emergencyUsed);
                        manager.store.writeState(manager.record);
                        manager.updateDecision(true);
                    }
                } catch (Exception enrollErr) {
                    Log.w("LicenceManager", "enroll skipped reason=" + reason, enrollErr);
                }
            }
            // Any exception from here on aborts the sync with a log entry and leaves
            // lastSyncElapsedMillis unchanged.
            LicenceResponse response = LicenceApi.requestStatus(manager.appContext);
            synchronized (manager) {
                manager.applyResponse(response);
                manager.updateDecision(true);
            }
            // Renewal runs outside the monitor; renewLease takes the lock itself around its record
            // reads and writes.
            if ("active".equals((String) response.status)) {
                manager.renewLease();
            }
            manager.lastSyncElapsedMillis = SystemClock.elapsedRealtime();
            Log.i("LicenceManager", "sync ok reason=" + reason + " status=" + (String) response.status);
        } catch (Exception e) {
            Log.w("LicenceManager", "sync failed reason=" + reason, e);
        }
    }

    /**
     * Called with the monitor held. Pending clears lease and channel; active installs a new lease
     * through acceptLease or just refreshes ids and channel; any other unlisted status leaves the
     * record unchanged.
     */
    public final void applyResponse(LicenceResponse response) {
        String status = (String) response.status;
        if ("pending".equals(status)) {
            record = new LicenceRecord(
                    "",
                    (String) response.supportId,
                    (String) response.deviceId,
                    "",
                    record.trustedTimeMillis,
                    record.elapsedAtSnapshot,
                    record.emergencyEndsAt,
                    record.tampered,
                    record.emergencyUsed
            );
            store.writeState(record);
        } else if ("active".equals(status)) {
            String lease = (String) response.lease;
            // With no lease in the response the stored lease is kept and only ids and channel are
            // refreshed.
            if (!lease.isEmpty()) {
                acceptLease(lease, (String) response.supportId, (String) response.deviceId,
                        (String) response.channel, (String) response.challengeId, (String) response.nonce);
            } else {
                record = new LicenceRecord(record.lease, (String) response.supportId,
                        (String) response.deviceId, (String) response.channel,
                        record.trustedTimeMillis, record.elapsedAtSnapshot, record.emergencyEndsAt,
                        record.tampered, record.emergencyUsed);
                store.writeState(record);
            }
        } else if ("revoked".equals(status)) {
            // Revoked clears the lease, zeroes the emergency deadline and marks emergency used, so
            // updateDecision then reports PENDING and no grace window can be armed.
            record = new LicenceRecord("", (String) response.supportId, (String) response.deviceId,
                    (String) response.channel, record.trustedTimeMillis,
                    record.elapsedAtSnapshot, 0L, record.tampered, true);
            store.writeState(record);
        }
    }

    /**
     * Skips unless the decision is VALID, and also once a sync has completed while more than 3
     * days remain before exp. Example: exp 5 days away returns early; exp 2 days away renews.
     */
    public final void renewLease() {
        try {
            LicenceDecision current;
            synchronized (this) {
                current = lastDecision;
            }
            if (current.state != LicenceState.VALID) return;
            if (current.expiresAtEpochSeconds * 1000L - System.currentTimeMillis() > 3 * 24 * 60 * 60 * 1000L
                    && lastSyncElapsedMillis > 0L) {
                return;
            }
            JwtParts renewed = LicenceApi.renewLicence(appContext);
            synchronized (this) {
                acceptLease(
                        renewed.header,
                        record.supportId,
                        record.deviceId,
                        record.channel,
                        renewed.payload,
                        renewed.signature
                );
                updateDecision(true);
            }
        } catch (Exception e) {
            Log.w("LicenceManager", "renew failed", e);
        }
    }

    /**
     * Called with the monitor held. Any failure is only logged and leaves the record as it was. On
     * success the emergency deadline, tamper flag and emergencyUsed reset, and sessionActive is
     * cleared so a new session must begin.
     */
    public final void acceptLease(
            String compactJwt,
            String clientId,
            String userId,
            String channel,
            String challengeId,
            String nonce
    ) {
        try {
            JSONObject claims = FrameReceiver.parseClaims(compactJwt);
            long now = System.currentTimeMillis();
            long elapsed = SystemClock.elapsedRealtime();
            TimedFlag trustedTime = ClockGuard.evaluate(
                    now,
                    elapsed,
                    record.trustedTimeMillis,
                    record.elapsedAtSnapshot
            );
            // A rollback rejects the lease but does not mark the record tampered; only
            // updateDecision persists tamper state.
            if (trustedTime.rolledBack) {
                throw new SecurityException("clock rollback");
            }
            validateLease(claims, trustedTime.timeMillis / 1000L, challengeId, nonce);
            // Keeps the previous trusted-time snapshot; callers run updateDecision(true) right
            // after, which refreshes it.
            record = new LicenceRecord(
                    compactJwt,
                    clientId,
                    userId,
                    channel,
                    record.trustedTimeMillis,
                    record.elapsedAtSnapshot,
                    0L,
                    false,
                    false
            );
            store.writeState(record);
            sessionActive = false;
        } catch (Exception e) {
            Log.w("LicenceManager", "reject lease", e);
        }
    }

    /**
     * Throws SecurityException for a failed check and lets JSON or keystore errors propagate;
     * updateDecision maps both to TAMPERED with different messages.
     */
    public final void validateLease(
            JSONObject claims,
            long nowSeconds,
            String expectedChallengeId,
            String expectedNonce
    )
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, JSONException {
        if (!"issuer.vendor.example".equals(claims.optString("iss"))) throw new SecurityException("bad iss");
        if (!"com.monoeye.app".equals(claims.optString("aud"))) throw new SecurityException("bad aud");
        String subject = claims.optString("sub", "");
        if (subject.isEmpty()) throw new SecurityException("missing sub");
        // Before enrollment deviceId is empty, so any non-empty subject is accepted.
        if (!record.deviceId.isEmpty() && !record.deviceId.equals(subject)) {
            throw new SecurityException("device mismatch");
        }

        JSONObject confirmation = claims.optJSONObject("cnf");
        String boundThumbprint = confirmation == null ? "" : confirmation.optString("jkt", "");
        if (boundThumbprint.isEmpty()) throw new SecurityException("missing cnf.jkt");
        JSONObject currentKey = FrameReceiver.devicePublicJwk();
        // Builds the JWK thumbprint input from the current device key, with members in
        // lexicographic order and no whitespace, then hashes it with SHA-256 and base64url-encodes
        // it, so the lease matches only the device holding that key.
        String canonicalJwk = "{\"crv\":\"P-256\",\"kty\":\"EC\",\"x\":\""
                + currentKey.getString("x") + "\",\"y\":\"" + currentKey.getString("y") + "\"}";
        String currentThumbprint = Base64Url.encode(MessageDigest.getInstance("SHA-256")
                .digest(canonicalJwk.getBytes("US-ASCII")));
        if (!boundThumbprint.equals(currentThumbprint)) throw new SecurityException("key thumbprint mismatch");

        String challengeId = claims.optString("challenge_id", "");
        String nonce = claims.optString("nonce", "");
        // Both claims must exist even when the caller passes null expectations, as updateDecision
        // does when re-checking a stored lease.
        if (challengeId.isEmpty() || nonce.isEmpty()) throw new SecurityException("missing challenge binding");
        if (expectedChallengeId != null && !expectedChallengeId.isEmpty()
                && !expectedChallengeId.equals(challengeId)) {
            throw new SecurityException("challenge_id mismatch");
        }
        if (expectedNonce != null && !expectedNonce.isEmpty() && !expectedNonce.equals(nonce)) {
            throw new SecurityException("nonce mismatch");
        }

        // iat and exp are required, since getLong throws JSONException when they are absent; nbf
        // defaults to iat.
        long issuedAt = claims.getLong("iat");
        long notBefore = claims.optLong("nbf", issuedAt);
        long expiresAt = claims.getLong("exp");
        if (expiresAt <= notBefore) throw new SecurityException("invalid window");
        // Limit is 604800 s (7 days); for example iat 1000 with exp 605801 is rejected.
        if (expiresAt - issuedAt > 7 * 24 * 60 * 60) throw new SecurityException("lease too long");
        // Allows 60 s of skew before nbf. Expiry is not checked here; updateDecision compares exp
        // itself so an expired lease can still reach the emergency logic.
        if (nowSeconds + 60L < notBefore) throw new SecurityException("not yet valid");
        String claimChannel = claims.optString("channel", "");
        if (!"public".equals(claimChannel) && !"beta".equals(claimChannel)) {
            throw new SecurityException("bad channel");
        }
    }

    /**
     * Called with the monitor held. States are tried in priority order: tampered, no lease, valid,
     * existing emergency window, new emergency window, blocked.
     */
    public final LicenceDecision updateDecision(boolean forceSnapshot) {
        if (record == null) {
            lastDecision = new LicenceDecision(LicenceState.PENDING, "…", "Ожидание активации", 0L, 0L);
            return lastDecision;
        }

        long wallMillis = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        TimedFlag trustedTime = ClockGuard.evaluate(
                wallMillis,
                elapsed,
                record.trustedTimeMillis,
                record.elapsedAtSnapshot
        );
        // Tamper status is sticky; only acceptLease writes a record with it cleared.
        boolean tampered = record.tampered || trustedTime.rolledBack;

        if (forceSnapshot || tampered != record.tampered
                || elapsed - lastCheckElapsedMillis >= PERIODIC_CHECK_MS) {
            record = new LicenceRecord(
                    record.lease,
                    record.supportId,
                    record.deviceId,
                    record.channel,
                    trustedTime.timeMillis,
                    elapsed,
                    record.emergencyEndsAt,
                    tampered,
                    record.emergencyUsed
            );
            // A failed write counts as tampering for this decision only; the in-memory record
            // keeps its earlier tamper value.
            if (!store.writeState(record)) {
                tampered = true;
            }
            lastCheckElapsedMillis = elapsed;
        }

        long trustedSeconds = trustedTime.timeMillis / 1000L;
        String support = record.supportId.isEmpty() ? "…" : record.supportId;
        LicenceDecision next;
        if (tampered) {
            next = new LicenceDecision(
                    LicenceState.TAMPERED,
                    support,
                    "Часы или хранилище повреждены",
                    0L,
                    0L
            );
        } else if (record.lease.isEmpty()) {
            next = new LicenceDecision(
                    LicenceState.PENDING,
                    support,
                    "Ожидание активации",
                    0L,
                    0L
            );
        } else {
            try {
                JSONObject claims = FrameReceiver.parseClaims(record.lease);
                validateLease(claims, trustedSeconds, null, null);
                long expires = claims.getLong("exp");
                // Valid only strictly before exp; when trusted seconds equal exp the lease counts
                // as expired.
                if (trustedSeconds < expires) {
                    next = new LicenceDecision(
                            LicenceState.VALID,
                            support,
                            "Лицензия активна",
                            expires,
                            0L
                    );
                } else if (record.emergencyEndsAt > trustedSeconds) {
                    // An armed window that has not yet passed keeps returning EMERGENCY_STOP with
                    // the same deadline.
                    next = new LicenceDecision(
                            LicenceState.EMERGENCY_STOP,
                            support,
                            "Лицензия истекла — остановка",
                            expires,
                            record.emergencyEndsAt
                    );
                } else if (sessionActive && !record.emergencyUsed) {
                    // Arms the one-time window, e.g. trusted time 1000 s gives a deadline of 1060.
                    // emergencyUsed is persisted as true and the session ends, so the window
                    // cannot be re-armed; once it passes the next evaluation falls to BLOCKED.
                    long grace = trustedSeconds + GRACE_MS / 1000L;
                    sessionActive = false;
                    record = new LicenceRecord(
                            record.lease,
                            record.supportId,
                            record.deviceId,
                            record.channel,
                            record.trustedTimeMillis,
                            record.elapsedAtSnapshot,
                            grace,
                            record.tampered,
                            true
                    );
                    store.writeState(record);
                    next = new LicenceDecision(
                            LicenceState.EMERGENCY_STOP,
                            support,
                            "Лицензия истекла — остановка через 60 с",
                            expires,
                            grace
                    );
                } else {
                    // Expired with no window available: either no active session or the emergency
                    // window was already used.
                    next = new LicenceDecision(
                            LicenceState.BLOCKED,
                            support,
                            "Лицензия истекла",
                            expires,
                            0L
                    );
                }
            } catch (SecurityException licenseErr) {
                // Any failed claim check from validateLease gets the invalid-signature message;
                // parse and key errors below get the malformed message, and both deny use.
                next = new LicenceDecision(
                        LicenceState.TAMPERED,
                        support,
                        "Неверная подпись лицензии",
                        0L,
                        0L
                );
            } catch (Exception licenseErr) {
                next = new LicenceDecision(LicenceState.TAMPERED, support, "Некорректная лицензия", 0L, 0L);
            }
        }
        // Expiry times are not compared, so a renewed lease with the same state, support id and
        // message does not count as a change.
        boolean changed = lastDecision.state != next.state
                || lastDecision.emergencyEndsAtEpochSeconds != next.emergencyEndsAtEpochSeconds
                || !lastDecision.supportId.equals(next.supportId)
                || !lastDecision.message.equals(next.message);
        // Stored before notification so the new decision is kept even when dispatch throws.
        lastDecision = next;
        if (changed) {
            // Any registered listener makes the dispatch helper produce an exception that is thrown here.
            Iterator<LicenceListener> iterator = listeners.iterator();
            if (iterator.hasNext()) {
                throw ListenerDispatch.failure(iterator);
            }
        }
        return lastDecision;
    }

}
