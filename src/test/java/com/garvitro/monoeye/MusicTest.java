/*
 * Robolectric tests for the music features: now playing on the HUD, the music controls, the music
 * menu with its RuStore install, and the Yandex Music accessibility cursor. player() builds a
 * MediaController on a dynamic-proxy session binder, so every transport command the app sends
 * lands in the static list sent. The tests seed ShadowMediaSessionManager, start the app through
 * BehindGate and drive it with key(), then read HudState, started activities and sent.
 * NowPlayingController and sent are static, so forgetLastPlayer resets them before each test.
 * HeldSession keeps each installer commit open until install() answers it with the statuses the
 * test chooses.
 */
package com.garvitro.monoeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageManager;

import server.LocalFileServer;

/** Music: now playing on the HUD, the music control screen, the music menu, the Yandex Music cursor. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MusicTest.HeldSession.class, BehindGate.class}, instrumentedPackages = "com.garvitro.monoeye.licence")
public class MusicTest {
    /** Transport commands the players below received, as "package command [action]". */
    static final List<String> sent = new ArrayList<>();

    // The activity of the running test; key() and sessions() dereference it, so each test must
    // assign it before calling them.
    MainActivity a;

    @Before
    public void forgetLastPlayer() {
        // NowPlayingController keeps its controller and listener in static fields, which outlive a
        // test; without this reset, one test's player would still be attached in the next.
        NowPlayingController.attachController(null);
        NowPlayingController.listenerService = null;
        sent.clear();
    }

    /**
     * Another app's media session as MediaSessionManager hands it out. Its transport commands go
     * to the session binder, which here records them in sent.
     */
    static MediaController player(String pkg, int state, String title, PlaybackState.CustomAction... actions) {
        // A proxy implementing the session binder interface, so no real session or service is
        // needed; every call goes through the handler below.
        ISessionController binder = (ISessionController) Proxy.newProxyInstance(
                ISessionController.class.getClassLoader(), new Class<?>[] {ISessionController.class},
                (proxy, m, args) -> {
                    // Identity answers for hashCode and equals, so that two players' tokens never
                    // compare or hash as the same object.
                    if (m.getName().equals("hashCode")) return System.identityHashCode(proxy);
                    if (m.getName().equals("equals")) return proxy == args[0];
                    // String.matches must match the whole name, so for example playFromMediaId is
                    // not recorded, only the five plain commands.
                    if (m.getName().matches("play|pause|next|previous|sendCustomAction")) {
                        // The second argument is appended when there is one; for sendCustomAction
                        // it is the action id, which gives entries such as "ru.yandex.music
                        // sendCustomAction ru.yandex.music.like".
                        sent.add(pkg + " " + m.getName() + (args.length > 1 ? " " + args[1] : ""));
                    }
                    // Any other call gets a neutral default: false for boolean, 0 for int and
                    // long, and null otherwise, including void methods.
                    return m.getReturnType() == boolean.class ? (Object) false
                            : m.getReturnType() == int.class || m.getReturnType() == long.class ? 0 : null;
                });
        // The controller wraps the proxy binder; the shadow calls below then set its package,
        // state and metadata, so the app reads these values directly.
        MediaController mc = new MediaController(RuntimeEnvironment.getApplication(),
                new MediaSession.Token(0, binder));
        shadowOf(mc).setPackageName(pkg);
        // Position 0 and speed 1; only the state number matters to these tests.
        PlaybackState.Builder state0 = new PlaybackState.Builder().setState(state, 0, 1f);
        for (PlaybackState.CustomAction action : actions) state0.addCustomAction(action);
        shadowOf(mc).setPlaybackState(state0.build());
        // The artist carries spaces on both sides, and the HUD test expects "Artist" trimmed; the
        // 512×256 art must come out 128×64, and the heart rating of true makes the track liked.
        shadowOf(mc).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, " Artist ")
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888))
                .putRating(MediaMetadata.METADATA_KEY_USER_RATING, Rating.newHeartRating(true))
                .build());
        return mc;
    }

    static PlaybackState state(int state) {
        return new PlaybackState.Builder().setState(state, 0, 1f).build();
    }

    // Each code is sent as a down followed by an up, as a real key press would arrive.
    void key(int... codes) {
        for (int code : codes) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        // An always-true condition with zero wait, called after all keys, lets pending UI work run
        // before the caller reads state.
        Screen.idleUntil(() -> true, 0);
    }

    // Reads the session manager from the started activity, so a must already be set.
    ShadowMediaSessionManager sessions() {
        return shadowOf(a.getSystemService(MediaSessionManager.class));
    }

    @Test
    public void nowPlayingOfTheChosenSessionFollowsItsCallbacksOnTheHud() {
        // The other app is playing and Yandex is paused, which shows that the package ranks above
        // the playback state.
        MediaController other = player("com.other.player", PlaybackState.STATE_PLAYING, "Other");
        MediaController yandex = player("ru.yandex.music", PlaybackState.STATE_PAUSED, "Song");
        ShadowMediaSessionManager sessions = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(MediaSessionManager.class));
        // Both sessions are registered before the start, so the tracker bound at the start sees
        // them without any key.
        sessions.addController(other);
        sessions.addController(yandex);
        a = BehindGate.start(); // the start binds the tracker: the HUD shows the track, no key needed
        HudState hud = a.hudView.state;
        assertEquals("Song", hud.track);
        assertSame(yandex, NowPlayingController.activeController); // Yandex outranks a playing other
        assertEquals("Artist", hud.artist);
        // 512×256 art shrinks to 128×64, keeping its 2:1 ratio.
        assertEquals(128, hud.albumArt.getWidth());
        assertEquals(64, hud.albumArt.getHeight());
        assertTrue(hud.hasTrack && hud.liked && !hud.playing);

        // The shadow's state is updated before the callback fires, so the controller and the
        // callback report the same playing state.
        shadowOf(yandex).setPlaybackState(state(PlaybackState.STATE_PLAYING));
        shadowOf(yandex).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PLAYING));
        assertTrue(Screen.idleUntil(() -> hud.playing, 3000));

        // Yandex leaves the manager before its destroyed callback, so the tracker finds only the
        // other player and moves to it.
        sessions.clearControllers();
        sessions.addController(other);
        shadowOf(yandex).executeOnSessionDestroyed();
        assertTrue(Screen.idleUntil(() -> "Other".equals(hud.track), 3000));
    }

    @Test
    public void theNotificationListenerFallsBackToTheNotificationText() {
        a = BehindGate.start(); // no media session
        HudState hud = a.hudView.state;
        // No media session exists in this test, so the only track source is the notification
        // listener.
        MediaNotificationListener listener = Robolectric.setupService(MediaNotificationListener.class);
        listener.onListenerConnected(); // the system binds it once notification access is granted
        shadowOf(listener).addActiveNotification("com.other.app", 1, new Notification.Builder(a, "x")
                .setContentTitle("Sale").setContentText("-50%").build());
        shadowOf(listener).addActiveNotification("ru.yandex.music", 2, new Notification.Builder(a, "x")
                .setContentTitle("Track").setContentText("Singer").build());
        // Index 1 is the Yandex notification, added second; the HUD takes its title as the track
        // and its text as the artist.
        listener.onNotificationPosted(listener.getActiveNotifications()[1]);
        assertTrue(Screen.idleUntil(() -> "Track".equals(hud.track), 3000));
        assertEquals("Singer", hud.artist);
        // A notification carries no playback state, so playing stays false.
        assertTrue(hud.hasTrack && !hud.playing);

        // Cancelling first removes the notification from the active list; onNotificationRemoved
        // then finds only the other app's "Sale" notification, which does not become the track.
        StatusBarNotification track = listener.getActiveNotifications()[1];
        listener.cancelNotification(track.getKey());
        listener.onNotificationRemoved(track); // only the other app's notification is left
        assertTrue(Screen.idleUntil(() -> !hud.hasTrack && hud.track.isEmpty(), 3000));
    }

    // Chooses anew from exactly the given controllers: the manager is emptied and refilled, and
    // the attached controller is cleared before refreshSessions ranks them.
    static MediaController choose(MediaController... controllers) {
        ShadowMediaSessionManager sessions = shadowOf(RuntimeEnvironment.getApplication().getSystemService(MediaSessionManager.class));
        sessions.clearControllers();
        for (MediaController mc : controllers) sessions.addController(mc);
        NowPlayingController.attachController(null);
        NowPlayingController.refreshSessions();
        return NowPlayingController.activeController;
    }

    // The icon does not matter; only the id and name are read by the like logic.
    static PlaybackState.CustomAction action(String id, String name) {
        return new PlaybackState.CustomAction.Builder(id, name, android.R.drawable.star_off).build();
    }

    @Test
    public void theSessionChoiceAndTheLikeStateFollowTheirRanking() {
        BehindGate.start(); // the start binds the tracker to the app
        MediaController paused = player("com.a", PlaybackState.STATE_PAUSED, "A");
        MediaController playing = player("com.b", PlaybackState.STATE_PLAYING, "B");
        MediaController yandexPaused = player("ru.yandex.music", PlaybackState.STATE_PAUSED, "C");
        MediaController yandexPlaying = player("ru.yandex.music", PlaybackState.STATE_PLAYING, "D");
        // A playing session beats a paused one.
        assertSame(playing, choose(paused, playing));
        // With two paused sessions of other apps, the first one added wins.
        assertSame(paused, choose(paused, player("com.c", PlaybackState.STATE_PAUSED, "E")));
        // Among Yandex sessions, the playing one wins, and any Yandex session beats a playing
        // other app.
        assertSame(yandexPlaying, choose(yandexPaused, playing, yandexPlaying));

        // Without a rating, an "unlike" button means the track is liked; a plain like button that it is not.
        MediaController unlike = player("ru.yandex.music", PlaybackState.STATE_PLAYING, "F",
                action("skip_next", "Следующий"), action("ru.yandex.music.unlike", "Убрать из избранного"));
        // Null metadata means no rating, so only the custom actions decide the like state.
        assertTrue(NowPlayingController.isLikedState(unlike, null));
        MediaController like = player("ru.yandex.music", PlaybackState.STATE_PLAYING, "G",
                action("dislike", "Не нравится"), action("toggle_like", "Нравится"));
        assertFalse(NowPlayingController.isLikedState(like, null));
        // Of the two buttons, findLikeAction returns the like action and passes over the dislike.
        assertEquals("toggle_like", NowPlayingController.findLikeAction(like.getPlaybackState()).getAction());
        // An explicit heart rating decides over the buttons.
        assertFalse(NowPlayingController.isLikedState(unlike, new MediaMetadata.Builder()
                .putRating(MediaMetadata.METADATA_KEY_USER_RATING, Rating.newHeartRating(false)).build()));
        // State 0 with only a skip action gives no like action, so null is returned.
        assertEquals(null, NowPlayingController.findLikeAction(player("x", 0, "H", action("skip_next", "Далее")).getPlaybackState()));
    }

    /** Yandex Music as an installed app with a launcher activity. */
    static void installYandexMusic() throws Exception {
        // Registers the package with a MAIN/LAUNCHER activity, so that a launch intent for
        // ru.yandex.music resolves when the app starts the player.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "ru.yandex.music";
        pm.installPackage(info);
        ComponentName main = new ComponentName("ru.yandex.music", "ru.yandex.music.MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void musicControlKeysDriveThePlayerAndTheTopRowOpensIt() throws Exception {
        a = BehindGate.start();
        installYandexMusic();
        HudState hud = a.hudView.state;
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // DPAD_DOWN opens the controls; with no session there is only the single button, and
        // CENTER launches Yandex Music.
        assertTrue(hud.musicControls && hud.singlePlayerButton); // no player yet: one button that opens it
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("ru.yandex.music", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());

        MediaController yandex = player("ru.yandex.music", PlaybackState.STATE_PAUSED, "Song",
                action("skip_next", "Следующий"), action("ru.yandex.music.like", "Нравится"));
        sessions().addController(yandex);
        // BACK closes the controls and DOWN reopens them, now with the session's full button row.
        key(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(hud.musicControls && !hud.singlePlayerButton && hud.musicButton == 1); // opens on play/pause
        // The focus starts on button 1: play, as the player is paused.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // The focus goes to button 2, next.
        key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        // Three LEFTs from 2 would reach -1; the focus stops at 0, and previous is sent.
        key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER);
        // Four RIGHTs from 0 would reach 4; the focus stops at 3, the like button, which sends the
        // session's like custom action.
        key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(3, hud.musicButton);
        assertEquals(List.of("ru.yandex.music play", "ru.yandex.music next", "ru.yandex.music previous",
                "ru.yandex.music sendCustomAction ru.yandex.music.like"), sent);

        // Without a like action on the session, the like button of Yandex Music's notification is pressed.
        shadowOf(yandex).setPlaybackState(state(PlaybackState.STATE_PLAYING));
        MediaNotificationListener listener = Robolectric.setupService(MediaNotificationListener.class);
        // The listener is assigned directly, because here the system never connects it.
        NowPlayingController.listenerService = listener;
        // Both intents use request code 0 but carry different actions, so they are separate
        // PendingIntents, and the last broadcast shows which one was pressed.
        PendingIntent liked = PendingIntent.getBroadcast(a, 0, new Intent("ym.LIKE"), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent disliked = PendingIntent.getBroadcast(a, 0, new Intent("ym.DISLIKE"), PendingIntent.FLAG_IMMUTABLE);
        shadowOf(listener).addActiveNotification("ru.yandex.music", 2, new Notification.Builder(a, "x")
                .addAction(new Notification.Action.Builder(null, "Не нравится", disliked).build())
                .addAction(new Notification.Action.Builder(null, "Нравится", liked).build()).build());
        // The focus is still on button 3, so CENTER presses like through the notification's like
        // action.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("ym.LIKE", broadcasts.get(broadcasts.size() - 1).getAction());
        // Already liked, the notification offers only its removal: pressed, it is reported as removed.
        listener.cancelNotification(listener.getActiveNotifications()[0].getKey());
        shadowOf(listener).addActiveNotification("ru.yandex.music", 3, new Notification.Builder(a, "x")
                .addAction(new Notification.Action.Builder(null, "Убрать из избранного", liked).build()).build());
        assertEquals("☆ убрано из избранного", NowPlayingController.likeViaNotification());
        // Two LEFTs from 3 reach 1, play/pause; since the state is now playing, it pauses.
        key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("ru.yandex.music pause", sent.get(sent.size() - 1)); // playing: play/pause pauses

        key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER); // the top row opens the player
        assertEquals("ru.yandex.music", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        // UP again from the top row closes the controls.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertFalse(hud.musicControls);
    }

    static void write(File file, String text) throws Exception {
        // Creates the missing parent directories, which the nested server paths need.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A PackageInstaller session whose commit waits for the system's answer, which the test gives
     * (Robolectric's own session answers at once, without a status).
     */
    @Implements(PackageInstaller.Session.class)
    public static class HeldSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * The install thread calls commit while the test thread polls this field, hence volatile.
         */
        static volatile IntentSender committed;

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            // Keeps the receiver and sends no status, so the install waits until install()
            // answers.
            committed = statusReceiver;
        }
    }

    /** Runs the music menu's first row and waits for the installer to finish; returns its last message. */
    String install(int... statuses) throws Exception {
        // Cleared so the first wait below sees only this run's commit.
        HeldSession.committed = null;
        // Row 0 of the music menu is the download row.
        key(KeyEvent.KEYCODE_DPAD_CENTER); // sets installing before the install thread starts
        for (int status : statuses) {
            // committed is not cleared inside the loop, so after the first status the wait passes
            // at once and later statuses go to the same receiver.
            assertTrue(Screen.idleUntil(() -> HeldSession.committed != null, 10000));
            // One answer carries a status, a failure message and a confirm intent; the app picks
            // what it needs for each status, such as starting the confirm intent on
            // STATUS_PENDING_USER_ACTION.
            Intent answer = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_NO_SPACE")
                    .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
            // The package is installed before the success answer, so the menu can show Yandex
            // Music as installed afterwards.
            if (status == PackageInstaller.STATUS_SUCCESS) installYandexMusic();
            HeldSession.committed.sendIntent(a, 0, answer, null, null);
        }
        // Waits until the installer's flag drops, meaning its thread has finished.
        assertTrue(Screen.idleUntil(() -> !RuStoreInstaller.installing.get(), 10000));
        // Lets the final message reach the screen before it is read.
        Screen.idleUntil(() -> true, 0);
        return a.messageView.getText().toString();
    }

    @Test
    public void theMusicMenuInstallsYandexMusicThroughRuStore() throws Exception {
        File root = Files.createTempDirectory("rustore").toFile();
        // The overallInfo answer gives the app id; the download-link file is still missing.
        write(new File(root, "applicationData/overallInfo/ru.yandex.music"), "{\"body\":{\"appId\":1234}}");
        try (LocalFileServer rustore = new LocalFileServer(root)) {
            // The app reads this property as the RuStore host, so its requests go to the local
            // server.
            System.setProperty("monoeye.host.backapi.rustore.ru", rustore.url());
            a = BehindGate.start();
            key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_DPAD_CENTER); // main menu → Музыка
            assertTrue(Screen.texts(a).contains("Скачать Я.Музыку"));
            // RuStore gives no download link yet.
            assertEquals("Я.Музыка: RuStore HTTP 404", install());

            write(new File(root, "v3/showcase/apps/download-link"),
                    "{\"downloadUrls\":[{\"url\":\"" + rustore.url() + "/apk/yandex-music.zip\"}]}");
            // The contents are three bytes of text, not an APK.
            write(new File(root, "apk/yandex-music.apk"), "APK");
            // The path the download is saved to, which the package manager stubs below are keyed
            // on.
            String apk = new File(a.getCacheDir(), "yandex-music.apk").getPath();
            ShadowPackageManager pm = shadowOf(a.getPackageManager());
            // The file is not an APK, then it is another app's APK.
            assertEquals("Я.Музыка: скачанный APK повреждён", install());
            PackageInfo info = new PackageInfo();
            info.packageName = "com.fake.music";
            // The archive now reports another package, which is rejected by name.
            pm.setPackageArchiveInfo(apk, info);
            assertEquals("Я.Музыка: чужой package: com.fake.music", install());
            info.packageName = "ru.yandex.music";
            // Installs from this app are not allowed yet: their setting opens.
            pm.setCanRequestPackageInstalls(false);
            assertEquals("Я.Музыка: разрешите установку из этого приложения и повторите", install());
            assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(a).getNextStartedActivity().getAction());
            assertFalse(new File(apk).exists());
            pm.setCanRequestPackageInstalls(true);
            // The installer refuses: the APK is handed to the system's installer screen instead.
            install(PackageInstaller.STATUS_FAILURE);
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals("content://com.monoeye.app.fileprovider/cache/yandex-music.apk " + Intent.ACTION_VIEW,
                    view.getData() + " " + view.getAction());
            // The installer asks the user to confirm, then installs.
            assertEquals("Я.Музыка установлена",
                    install(PackageInstaller.STATUS_PENDING_USER_ACTION, PackageInstaller.STATUS_SUCCESS));
            // The pending status started the confirm intent from EXTRA_INTENT; after success, the
            // menu row shows the app's name instead of the download text.
            assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(a).getNextStartedActivity().getAction());
            assertTrue(Screen.texts(a).contains("Я.Музыка"));
        } finally {
            // Cleared in finally, so later tests do not send requests to the closed server.
            System.clearProperty("monoeye.host.backapi.rustore.ru");
        }
    }

    @Test
    public void theMusicMenuSwitchesTrackAccessHudAndCursorSettings() {
        a = BehindGate.start();
        key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER); // main menu → Музыка
        // The app granted itself track access at the start.
        assertTrue(Screen.texts(a).containsAll(List.of("Доступ к треку: On", "Показ на HUD: On", "Курсор Я.Музыки: Настроить…")));
        // Two DOWNs move to the third row, the HUD display switch.
        key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(Screen.texts(a).contains("Показ на HUD: Off"));
        // The switch turns off both the HUD state and the saved preference.
        assertFalse(a.hudView.state.nowPlayingEnabled || a.settings.overlayPrefs.getBoolean("nowPlayingHudEnabled", true));
        // The cursor row opens the accessibility settings, where the service is enabled.
        key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // Enabling the service by writing the secure setting with its flattened component name.
        Settings.Secure.putString(a.getContentResolver(), "enabled_accessibility_services",
                new ComponentName(a, YandexMusicCursorService.class).flattenToString());
        // Any key redraws the menu, which then reads the setting and shows On.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(Screen.texts(a).contains("Курсор Я.Музыки: On"));
    }

    @Test
    public void theCursorMovesScrollsAndTapsOverYandexMusicOnly() {
        BehindGate.start(); // the service needs no licence; the system binds it beside the app
        YandexMusicCursorService cursor = Robolectric.setupService(YandexMusicCursorService.class);
        // The active window belongs to Yandex Music, so the cursor starts active on connect.
        AccessibilityNodeInfo window = AccessibilityNodeInfo.obtain();
        window.setPackageName("ru.yandex.music");
        shadowOf(cursor).setRootInActiveWindow(window);
        cursor.onServiceConnected(); // the system connects it once it is enabled in the settings
        assertTrue(cursor.cursorActive);
        // Waits for the overlay to be laid out, so cursor positions are set.
        Screen.idleUntil(() -> cursor.overlayView.getWidth() > 0, 2000);
        float dp = cursor.getResources().getDisplayMetrics().density;
        int x = cursor.cursorX;
        assertTrue(cursor.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        // One press moves the cursor 18 dp, rounded to pixels.
        assertEquals(x + Math.round(18 * dp), cursor.overlayView.originX);
        // Held, it repeats after 300 ms, then every 45 ms with a growing step.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper(45, TimeUnit.MILLISECONDS);
        // The first repeat at 300 ms moves 27 dp and the next at 45 ms moves 36 dp: each step
        // grows by 9 dp.
        assertEquals(x + Math.round(18 * dp) + Math.round(27 * dp) + Math.round(36 * dp), cursor.overlayView.originX);
        assertTrue(cursor.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT)));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // 18 + 27 + 36 = 81 dp; after the release, 500 ms more add nothing, so the repeat has
        // stopped.
        assertEquals(x + Math.round(81 * dp), cursor.overlayView.originX);

        // Held down, it scrolls the largest scrollable list, or swipes where there is none.
        AccessibilityNodeInfo list = AccessibilityNodeInfo.obtain();
        list.setScrollable(true);
        // A scrollable 300×400 list, the largest and only one under the window.
        list.setBoundsInScreen(new Rect(0, 0, 300, 400));
        shadowOf(window).addChild(list);
        cursor.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        cursor.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        // A 300 ms hold of DOWN scrolls the list forward once, with no gesture.
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD), shadowOf(list).getPerformedActions());
        // With no window root there is no list, so the held UP must swipe.
        shadowOf(cursor).setRootInActiveWindow(null);
        cursor.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        cursor.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(cursor.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        List<ShadowAccessibilityService.GestureDispatch> gestures = shadowOf(cursor).getGesturesDispatched();
        // The swipe stroke lasts 140 ms; the CENTER tap lasts 1 ms.
        assertEquals(List.of(140L, 1L), List.of(gestures.get(0).description().getStroke(0).getDuration(),
                gestures.get(1).description().getStroke(0).getDuration())); // a swipe, then a tap

        // Another app's window: the cursor goes and keys pass through.
        AccessibilityNodeInfo other = AccessibilityNodeInfo.obtain();
        other.setPackageName("com.other.app");
        shadowOf(cursor).setRootInActiveWindow(other);
        // A window change to another app's package turns the cursor off and removes its overlay.
        cursor.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        assertFalse(cursor.cursorActive || cursor.overlayView != null);
        // When inactive, the service returns false, so the key passes through to the other app.
        assertFalse(cursor.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
    }
}
