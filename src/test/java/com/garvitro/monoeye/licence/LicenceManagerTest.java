/*
 * Checks LicenceManager's decisions when no server can be reached and no valid signature exists,
 * feeding it hand-written state.json contents. The manager is one shared instance. Clearing its
 * appContext makes the next decision(app) load this test's store again, which is why store resets
 * it after writing. decision returns a LicenceDecision whose state, message and supportId the
 * tests read, and applyResponse is driven directly with a LicenceResponse.
 */
package com.garvitro.monoeye.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import api.LicenceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The licence as the app uses it: LicenceManager.get(), its store in files/licence/state.json and
 * its sync. No licence server is reachable and no key exists, so nothing here can pass the check.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * get() returns the same instance to every test, so state set up in one test is visible in the
     * next unless restart clears it.
     */
    private final LicenceManager manager = LicenceManager.get();

    /** The manager is a process-wide singleton; each test starts it again on this test's files. */
    @Before
    @After
    public void restart() {
        manager.appContext = null;
    }

    @Test
    public void syncWithoutTheLicenceServerLeavesTheLicencePending() throws Exception {
        // The first decision also starts the boot sync that the loop below waits for.
        assertEquals(LicenceState.PENDING, manager.decision(app).state);
        // The boot sync runs on its own thread; it gets as far as the install id, then fails.
        long end = System.nanoTime() + 20_000_000_000L;
        while (manager.syncInProgress.get() && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        assertFalse(manager.syncInProgress.get());
        // The sync has created an install id of at least eight characters before it failed.
        assertTrue(app.getSharedPreferences("monoeye_licence_identity", 0).getString("install_id", "").length() >= 8);
        LicenceDecision decision = manager.decision(app);
        assertEquals(LicenceState.PENDING, decision.state);
        assertEquals("Ожидание активации", decision.message);
        assertFalse(manager.isMonoEyePermitted(app));
        assertTrue(new File(app.getFilesDir(), "licence/state.json").isFile());
    }

    @Test
    public void rulesThatNeedNoKey() throws Exception {
        // The wall clock set back a day against the stored snapshot: tampered, and it stays so.
        long now = System.currentTimeMillis();
        // The snapshot's wall time is 86,400,000 ms, one day, ahead of now. The current clock
        // therefore looks set back a day relative to the elapsed time stored alongside it.
        store(new JSONObject().put("wall", now + 86_400_000L).put("elapsed", SystemClock.elapsedRealtime()));
        LicenceDecision decision = manager.decision(app);
        assertEquals(LicenceState.TAMPERED, decision.state);
        assertEquals("Часы или хранилище повреждены", decision.message);
        // The tampered verdict is written into the store, so a later load keeps it.
        assertTrue(readStore().getBoolean("tampered"));

        // A stored lease whose signature does not verify.
        store(new JSONObject().put("lease", lease()).put("supportId", "S-1").put("deviceId", "dev-1"));
        decision = manager.decision(app);
        assertEquals(LicenceState.TAMPERED, decision.state);
        assertEquals("Неверная подпись лицензии", decision.message);
        assertEquals("S-1", decision.supportId);

        // A lease that the server hands over is refused and not stored: still pending.
        store(new JSONObject().put("supportId", "S-1").put("deviceId", "dev-1"));
        synchronized (manager) {
            // Its fields match the lease's claims: sub dev-1, channel public, challenge_id c-1 and
            // nonce n-1.
            manager.applyResponse(new LicenceResponse("active", "dev-1", "S-1", "public", lease(), "c-1", "n-1"));
        }
        assertEquals(LicenceState.PENDING, manager.decision(app).state);
        // getString throws on a missing key, so the lease key is present but holds an empty value.
        assertEquals("", readStore().getString("lease"));
    }

    /** Writes the store as it would be on the device, and starts the manager on it. */
    private void store(JSONObject state) throws Exception {
        // The manager is reset first, so the next decision reads the file written below.
        manager.appContext = null;
        File file = new File(app.getFilesDir(), "licence/state.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject readStore() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "licence/state.json").toPath()),
                StandardCharsets.UTF_8));
    }

    /** A well-formed HS256 lease with every claim the checks ask for, signed with a made-up key. */
    private static String lease() throws Exception {
        // JWT times are in seconds. exp is 86,400 s, one day, after iat.
        long now = System.currentTimeMillis() / 1000L;
        JSONObject claims = new JSONObject().put("iss", "issuer.vendor.example").put("aud", "com.monoeye.app")
                .put("sub", "dev-1").put("channel", "public").put("iat", now).put("exp", now + 86_400L)
                .put("challenge_id", "c-1").put("nonce", "n-1").put("cnf", new JSONObject().put("jkt", "x"));
        // URL-safe Base64 without padding or line breaks, the encoding JWT segments use.
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        // Joined as header.claims.signature with dots, the compact JWT form.
        return Base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(new byte[32], flags);
    }
}
