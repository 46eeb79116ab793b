/*
 * Finds the current media track by choosing an active MediaSession controller, or else by reading
 * active media notifications, and sends the normalized title, artist, cover, playing flag and
 * liked flag to the main thread through publishDisplay. refreshSessions picks a controller.
 * attachController then registers controllerCallback on it under lock, so later session changes go
 * through the same update path. All state is static and shared, and context and listenerService
 * must be set from outside before session lookup, the notification fallback or liking through
 * notifications can work. pausePlayback records the controller it paused, so resumePlayback
 * restarts only that one. Like detection scores custom actions and notification actions by
 * keywords in their id and label.
 */
package com.garvitro.monoeye;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * Текущий трек из MediaSession или медиа-нотификаций.
 *
 * Также ставит активный плеер на паузу на время распознавания речи
 * и возобновляет его после.
 */
public abstract class NowPlayingController {

    /* ---------------- State ---------------- */

    public static MediaController activeController;

    /**
     * A single main-looper Handler is used both for controller callbacks and for posting display
     * updates, so those run on the main thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards activeController and pausedController in every method that reads or swaps them.
     */
    public static final Object lock = new Object();

    /** Контекст для MediaSessionManager, ContentResolver и загрузки иконок. */
    public static Context context;

    public static ActivityCallbacks displayHolder;

    /**
     * Set from outside; while it is null, the notification fallback in refreshSessions and
     * likeViaNotification does nothing.
     */
    public static MediaNotificationListener listenerService;

    public static String currentTitle = "";
    public static String currentArtist = "";
    public static boolean currentPlaying;
    public static boolean currentLiked;
    public static Bitmap currentArt;

    /* ---------------- Refresh / export ---------------- */

    /** Получить список активных сессий и взять подходящую. */
    public static void refreshSessions() {
        Context ctx = context;
        // Without a context nothing is refreshed, and the display keeps its last published state.
        if (ctx == null) return;
        // getActiveSessions takes this app's notification listener component as proof that the
        // caller has notification access.
        ComponentName cn = new ComponentName(ctx, MediaNotificationListener.class);
        try {
            MediaSessionManager msm =
                (MediaSessionManager) ctx.getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (msm == null) return;
            java.util.List<MediaController> sessions;
            try {
                // Throws SecurityException while notification access is not granted; that case is
                // handled like an empty list and falls through to the notification fallback.
                sessions = msm.getActiveSessions(cn);
            } catch (SecurityException noNlsYet) {
                sessions = null;
            }
            if (sessions != null && !sessions.isEmpty()) {
                // Приоритет: PLAYING от Яндекса > Яндекс > PLAYING любой > любой.
                MediaController chosen = null;
                MediaController playing = null;
                MediaController yandex = null;
                // Example: sessions [other app PLAYING, preferred package PAUSED] give
                // playing=other and yandex=preferred with no break, so the paused preferred
                // session wins. A PLAYING preferred session ends the loop at once.
                for (MediaController mc : sessions) {
                    if (mc == null) continue;
                    String pkg = mc.getPackageName();
                    PlaybackState st = mc.getPlaybackState();
                    boolean isPlaying = st != null && st.getState() == PlaybackState.STATE_PLAYING;
                    if ("ru.yandex.music".equals(pkg)) {
                        if (isPlaying) { chosen = mc; break; }
                        if (yandex == null) yandex = mc;
                    }
                    if (isPlaying && playing == null) playing = mc;
                }
                // Only the first match of each kind is kept; when nothing matches, the first
                // session in the list is used.
                if (chosen == null) {
                    chosen = (yandex != null) ? yandex
                           : (playing != null) ? playing : sessions.get(0);
                }
                // Attaching before reading means later metadata and state changes also arrive
                // through controllerCallback.
                attachController(chosen);
                updateFromController(chosen);
                return;
            }
            // Fallback: активные нотификации.
            if (listenerService != null) {
                // Notifications are tried in order, and the first one that processNotification
                // accepts ends the refresh.
                try {
                    StatusBarNotification[] sbns =
                        listenerService.getActiveNotifications();
                    if (sbns != null) {
                        for (StatusBarNotification sbn : sbns) {
                            if (processNotification(sbn)) return;
                        }
                    }
                } catch (Throwable ignored) {}
            }
            // Neither sessions nor notifications gave a track, so an empty display is published.
            publishDisplay(null, null, null, false, false);
        } catch (Throwable t) {
            Log.w(TAG, "refreshSessions failed", t);
        }
    }

    /**
     * Swaps the tracked controller under lock. The callback is unregistered from the old
     * controller before it is registered on the new one, so it stays on at most one controller.
     * Passing the current controller again does nothing, which prevents double registration on
     * repeated refreshes, and null just detaches.
     */
    public static void attachController(MediaController mc) {
        synchronized (lock) {
            if (activeController == mc) return;
            if (activeController != null) {
                try { activeController.unregisterCallback(controllerCallback); }
                catch (Throwable ignore) {}
                activeController = null;
            }
            activeController = mc;
            if (mc != null) {
                try {
                    // Callbacks are delivered on the main looper through mainHandler; a failed
                    // registration still leaves mc as the active controller.
                    mc.registerCallback(controllerCallback, mainHandler);
                } catch (Throwable t) {
                    Log.w(TAG, "registerCallback failed", t);
                }
            }
        }
    }

    /**
     * One shared instance, because attachController relies on this identity to unregister it from
     * the previous controller.
     */
    public static final ControllerCallback controllerCallback = new ControllerCallback();

    /**
     * Обработать медиа-нотификацию.
     * Берёт MediaSession.Token из extras → MediaController, либо
     * title / text напрямую, если сессию взять не удалось.
     * Возвращает true если нашли и скормили данные в publishDisplay.
     */
    public static boolean processNotification(StatusBarNotification sbn) {
        // A null notification or missing extras gives nothing usable, and the caller moves on to
        // the next notification.
        if (sbn == null) return false;
        android.app.Notification n = sbn.getNotification();
        if (n == null || n.extras == null) return false;

        // Способ 1: через MediaSession.Token в extras.
        Parcelable parcelable = n.extras.getParcelable("android.mediaSession");
        MediaSession.Token token = parcelable instanceof MediaSession.Token
            ? (MediaSession.Token) parcelable : null;
        // Building a controller needs a context; if building it fails, parsing continues with the
        // plain text extras.
        if (token != null && context != null) {
            try {
                MediaController mc = new MediaController(context, token);
                attachController(mc);
                updateFromController(mc);
                return true;
            } catch (Throwable t) {
                Log.w(TAG, "media token controller failed", t);
            }
        }

        // Способ 2: title/text из extras
        CharSequence title = n.extras.getCharSequence("android.title");
        CharSequence text = n.extras.getCharSequence("android.text");
        String song = title != null ? title.toString() : null;
        String artist = text != null ? text.toString() : null;
        // A notification without a title is never shown, even when it has an icon.
        if (TextUtils.isEmpty(song)) return false;
        // Фильтр: берём только Yandex Music, category=transport или нотификации с токеном.
        String pkg = sbn.getPackageName();
        // Accepts the preferred player package, any transport-category notification, or any
        // notification that carried a session token, even if building its controller failed; all
        // others are rejected.
        boolean yandexOnly = "ru.yandex.music".equals(pkg)
            || (n.category != null && "transport".equals(n.category))
            || token != null;
        if (!yandexOnly) return false;

        // Обложка из large icon нотификации.
        Bitmap art = null;
        if (n.getLargeIcon() != null && context != null) {
            Icon icon = n.getLargeIcon();
            if (icon != null && context != null) {
                try {
                    android.graphics.drawable.Drawable drawable = icon.loadDrawable(context);
                    if (drawable != null) {
                        // Draws the icon into an ARGB_8888 bitmap; a drawable with no positive
                        // intrinsic size gets 128 by 128.
                        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(
                            drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 128,
                            drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 128,
                            android.graphics.Bitmap.Config.ARGB_8888);
                        android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);
                        drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
                        drawable.draw(canvas);
                        art = bmp;
                    }
                } catch (Throwable ignore) {}
            }
        }
        // Falls back to the legacy largeIcon bitmap field when the Icon could not be loaded.
        if (art == null && n.largeIcon != null)
            art = n.largeIcon;

        // Notification extras carry no playback or rating state, so text-derived tracks are
        // published as not playing and not liked.
        publishDisplay(song, artist, art, false, false);
        return true;
    }

    /** Инспектируем MediaMetadata + PlaybackState, обновляем UI. */
    public static void updateFromController(MediaController mc) {
        // A null controller clears the display.
        if (mc == null) {
            publishDisplay(null, null, null, false, false);
            return;
        }
        MediaMetadata md = mc.getMetadata();
        PlaybackState ps = mc.getPlaybackState();
        // Buffering and connecting count as playing, the same states pausePlayback will pause.
        boolean playing = ps != null && (ps.getState() == PlaybackState.STATE_PLAYING || ps.getState() == PlaybackState.STATE_BUFFERING || ps.getState() == PlaybackState.STATE_CONNECTING);
        String song = null;
        String artist = null;
        Bitmap art = null;
        if (md != null) {
            // Display keys take precedence over raw title and artist. firstNonBlank skips blanks,
            // so a display title of spaces falls back to TITLE.
            song = firstNonBlank(
                md.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE),
                md.getString(MediaMetadata.METADATA_KEY_TITLE));
            artist = firstNonBlank(
                md.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE),
                md.getString(MediaMetadata.METADATA_KEY_ARTIST),
                md.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST));
            // Обложка: DISPLAY_ICON → ALBUM_ART → ART, затем по URI.
            art = md.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
            if (art == null) art = md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            if (art == null) art = md.getBitmap(MediaMetadata.METADATA_KEY_ART);
            if (art == null) {
                String uri = firstNonBlank(
                    md.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI),
                    md.getString(MediaMetadata.METADATA_KEY_ART_URI),
                    md.getString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI));
                if (uri != null && !uri.isEmpty() && context != null) {
                    try {
                        // Only local schemes are opened through the ContentResolver; any other URI
                        // is ignored and leaves art null.
                        if (uri.startsWith("content:") || uri.startsWith("file:") || uri.startsWith("android.resource:")) {
                            android.net.Uri u = android.net.Uri.parse(uri);
                            java.io.InputStream is = context.getContentResolver().openInputStream(u);
                            if (is != null) {
                                // The stream is closed in finally even if decoding throws; a
                                // failed decode leaves art null.
                                try { art = android.graphics.BitmapFactory.decodeStream(is); }
                                finally { try { is.close(); } catch (Throwable ign) {} }
                            }
                        }
                    } catch (Throwable albumArtFail) {
                        Log.i(TAG, "art uri load failed: " + albumArtFail.getMessage());
                    }
                }
            }
        }
        // Metadata with neither a title nor a cover counts as no track.
        if (TextUtils.isEmpty(song) && art == null) {
            publishDisplay(null, null, null, false, false);
            return;
        }
        boolean liked = isLikedState(mc, md);
        publishDisplay(song, artist, art, playing, liked);
    }

    /**
     * A heart or thumb USER_RATING decides directly; otherwise the best-scoring like custom action
     * is checked for wording that offers removal.
     */
    public static boolean isLikedState(MediaController mc, MediaMetadata md) {
        // Если USER_RATING задан, это самый явный источник "liked".
        if (md != null) {
            android.media.Rating rating = md.getRating(MediaMetadata.METADATA_KEY_USER_RATING);
            // Unrated ratings and other styles, such as stars or percentage, fall through to the
            // custom-action check.
            if (rating != null && rating.isRated()) {
                switch (rating.getRatingStyle()) {
                    case android.media.Rating.RATING_HEART:
                        return rating.hasHeart();
                    case android.media.Rating.RATING_THUMB_UP_DOWN:
                        return rating.isThumbUp();
                    default:
                        break;
                }
            }
        }
        // Иначе смотрим на like-кнопку среди custom actions.
        PlaybackState ps = mc != null ? mc.getPlaybackState() : null;
        PlaybackState.CustomAction likeAction = findLikeAction(ps);
        // With no recognizable like button, the track counts as not liked.
        if (likeAction == null) return false;

        String id = likeAction.getAction() != null ? likeAction.getAction() : "";
        String label = likeAction.getName() != null ? likeAction.getName().toString() : "";
        // Locale.ROOT keeps lowercasing independent of the device locale.
        id = id.toLowerCase(Locale.ROOT);
        label = label.toLowerCase(Locale.ROOT);
        // Если кнопка позволяет "убрать из избранного", текущий трек уже like.
        return id.contains("unlike")
            || id.contains("remove_favorite")
            || label.contains("убрать")
            || label.contains("remove")
            || label.contains("unlike");
    }

    /**
     * Logs every non-null custom action as [id / name] on one line, or one message when the state
     * has none.
     */
    public static void logCustomActions(PlaybackState ps) {
        if (ps == null) return;
        List<PlaybackState.CustomAction> actions = ps.getCustomActions();
        if (actions == null || actions.isEmpty()) {
            Log.i(TAG, "like: no custom actions on playback state");
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("like: custom actions:");
        for (PlaybackState.CustomAction ca : actions) {
            if (ca == null) continue;
            sb.append(" [")
                .append(ca.getAction())
                .append(" / ")
                .append(ca.getName())
                .append("]");
        }
        Log.i(TAG, sb.toString());
    }

    /** Нормализует данные трека, ужимает обложку до 128px и публикует в main thread. */
    public static void publishDisplay(String song,
                                      String artist,
                                      Bitmap art,
                                      boolean playing,
                                      boolean liked) {
        // Null strings become empty, so the posted update never carries null text.
        String title = song != null ? song.trim() : "";
        String sub = artist != null ? artist.trim() : "";
        // Content needs a non-blank trimmed title or a cover; without either, playing and liked
        // are forced to false as well.
        boolean hasContent = !title.isEmpty() || art != null;
        boolean playingOut = playing && hasContent;
        boolean likedOut = liked && hasContent;
        Bitmap out = null;
        // A recycled bitmap is dropped rather than read.
        if (hasContent && art != null && !art.isRecycled()) {
            int w = art.getWidth();
            int h = art.getHeight();
            if (w > 0 && h > 0) {
                int maxDim = Math.max(w, h);
                // Small covers are copied so the posted bitmap is a separate instance; if copying
                // fails, the original is posted instead.
                if (maxDim <= 128) {
                    try { out = art.copy(Bitmap.Config.ARGB_8888, false); }
                    catch (Throwable ignore) { out = art; }
                } else {
                    // Example: 512x256 gives scale 0.25 and 128x64. For 300x1 the height becomes
                    // 0.43, rounds to 0, and is clamped to 1.
                    float scale = 128.0f / maxDim;
                    int sw = Math.max(1, Math.round(w * scale));
                    int sh = Math.max(1, Math.round(h * scale));
                    // If scaling fails, the track is published with no cover.
                    try { out = Bitmap.createScaledBitmap(art, sw, sh, true); }
                    catch (Throwable ignore) { out = null; }
                }
            }
        }
        // Posting makes the update run on the main looper, whatever thread called this method.
        mainHandler.post(new NowPlayingUpdate(hasContent, title, sub,
            playingOut, likedOut, out));
    }

    /**
     * Returns the first argument that is non-empty after trimming, already trimmed, or null when
     * every argument is null or blank.
     */
    public static String firstNonBlank(String... values) {
        for (String v : values) {
            if (v == null) continue;
            String trimmed = v.trim();
            if (!trimmed.isEmpty()) return trimmed;
        }
        return null;
    }

    /**
     * Appends this app's listener component to the colon-separated secure setting of enabled
     * listeners, unless it is already there. If writing is refused, the exception is logged and
     * access stays unchanged.
     */
    public static void enableNotificationAccess(Context ctx) {
        if (isListenerEnabled(ctx)) return;
        try {
            ComponentName cn = new ComponentName(ctx, MediaNotificationListener.class);
            String flat = cn.flattenToString();
            String enabled = Settings.Secure.getString(ctx.getContentResolver(),
                "enabled_notification_listeners");
            // Example: an empty setting becomes just our component; a setting holding one other
            // component becomes that component, a colon, then ours.
            if (enabled == null || enabled.isEmpty()) {
                enabled = flat;
            } else {
                enabled = enabled + ":" + flat;
            }
            Settings.Secure.putString(ctx.getContentResolver(),
                "enabled_notification_listeners", enabled);
            isListenerEnabled(ctx);
        } catch (Throwable t) {
            Log.i(TAG, "cannot auto-enable notification access: " + t.getMessage());
        }
    }

    /**
     * Splits the same colon-separated setting and compares each entry as a ComponentName rather
     * than as text; an entry that cannot be parsed unflattens to null and never matches.
     */
    public static boolean isListenerEnabled(Context ctx) {
        String flat = android.provider.Settings.Secure.getString(
            ctx.getContentResolver(), "enabled_notification_listeners");
        if (flat == null || flat.isEmpty()) return false;
        ComponentName cn = new ComponentName(ctx, MediaNotificationListener.class);
        for (String s : flat.split(":")) {
            if (cn.equals(ComponentName.unflattenFromString(s))) return true;
        }
        return false;
    }

    /* ---------------- ASR pause / resume ---------------- */

    /** Контроллер, поставленный на паузу в pausePlayback; resumePlayback возобновит его. */
    public static MediaController pausedController;

    /**
     * Pauses the active controller only when it is playing, buffering or connecting, and returns
     * true only then. getActiveController may run a full refreshSessions when no controller is
     * attached yet.
     */
    public static boolean pausePlayback() {
        MediaController mc = getActiveController();
        if (mc == null) return false;
        try {
            PlaybackState ps = mc.getPlaybackState();
            int state = ps != null ? ps.getState() : PlaybackState.STATE_NONE;
            if (state == PlaybackState.STATE_PLAYING
                || state == PlaybackState.STATE_BUFFERING
                || state == PlaybackState.STATE_CONNECTING) {
                mc.getTransportControls().pause();
                // Recorded only after pause was sent, so resumePlayback never restarts a player
                // that this method did not pause.
                synchronized (lock) { pausedController = mc; }
                return true;
            }
        } catch (Throwable t) {
            Log.w(TAG, "ASR pause failed", t);
        }
        return false;
    }

    public static void resumePlayback() {
        MediaController mc;
        synchronized (lock) {
            // Taking and clearing the field under lock means each pause is resumed at most once,
            // even if resume is called twice.
            mc = pausedController;
            pausedController = null;
        }
        if (mc == null) return;
        try {
            PlaybackState ps = mc.getPlaybackState();
            // Play is sent only if the player is still paused; if its state changed in the
            // meantime, it is left alone.
            if (ps != null && ps.getState() == PlaybackState.STATE_PAUSED) {
                mc.getTransportControls().play();
            }
        } catch (Throwable t) {
            Log.w(TAG, "ASR resume failed", t);
        }
    }

    private static final String TAG = "NowPlaying";

    /**
     * Returns the attached controller and refreshes sessions once when none is attached. The
     * refresh runs outside the lock, which is taken again to read the result. The result may still
     * be null.
     */
    public static MediaController getActiveController() {
        synchronized (lock) {
            if (activeController != null) return activeController;
        }
        refreshSessions();
        synchronized (lock) {
            return activeController;
        }
    }

    /**
     * Sends the best-scoring action among the preferred player's notifications and returns a
     * status text for the user. Returns null when there is no listener, no positively scored
     * action, no intent, or the send fails.
     */
    public static String likeViaNotification() {
        NotificationListenerService nls = listenerService;
        if (nls == null) return null;
        try {
            StatusBarNotification[] list = nls.getActiveNotifications();
            if (list == null) return null;
            int bestScore = 0;
            Notification.Action bestAction = null;
            for (StatusBarNotification sbn : list) {
                if (sbn == null) continue;
                if (!"ru.yandex.music".equals(sbn.getPackageName())) continue;
                Notification n = sbn.getNotification();
                if (n == null || n.actions == null) continue;
                for (Notification.Action a : n.actions) {
                    if (a == null) continue;
                    String title = a.title != null ? a.title.toString() : "";
                    // Notification actions have no id here, so only the title is scored. For
                    // example, a title with a favorites word scores 78, while a next-track title
                    // scores -1.
                    int score = scoreLikeAction("", title);
                    if (score > bestScore) {
                        bestScore = score;
                        bestAction = a;
                    }
                }
            }
            // A positive score is required, so titles that matched nothing or were excluded are
            // never sent.
            if (bestAction == null || bestScore <= 0 || bestAction.actionIntent == null) return null;
            bestAction.actionIntent.send();
            // A remove action (the track was already liked) removed the like.
            String sentTitle = bestAction.title != null ? bestAction.title.toString().toLowerCase(Locale.ROOT) : "";
            return sentTitle.contains("убрать") || sentTitle.contains("remove") || sentTitle.contains("unlike")
                    ? "☆ убрано из избранного" : "★ в избранном";
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "like notification action canceled", e);
            return null;
        } catch (Throwable t) {
            Log.w(TAG, "likeViaNotification failed", t);
            return null;
        }
    }

    /**
     * Returns the custom action with the highest positive score; on a tie the earlier action is
     * kept, and actions without an id are skipped.
     */
    public static PlaybackState.CustomAction findLikeAction(PlaybackState ps) {
        if (ps == null) return null;
        List<PlaybackState.CustomAction> actions = ps.getCustomActions();
        if (actions == null || actions.isEmpty()) return null;

        PlaybackState.CustomAction best = null;
        int bestScore = 0;
        for (PlaybackState.CustomAction ca : actions) {
            if (ca == null) continue;
            String action = ca.getAction();
            if (action == null) continue;
            String name = ca.getName() != null ? ca.getName().toString() : "";
            int score = scoreLikeAction(action, name);
            if (score > bestScore) {
                bestScore = score;
                best = ca;
            }
        }
        return bestScore > 0 ? best : null;
    }

    /**
     * Оцениваем, насколько action похож на like-кнопку:
     *  - точные id вида like / toggle_like / *.like → 95..100
     *  - unlike / favorite в action id → 85..88
     *  - 'лайк' / 'избран' / 'favorite' / 'heart' в label → 68..80
     *  - thumb (не down) → 55, отдельное слово 'like' → 50
     *  - skip / next / dislike и прочее → -1
     */
    public static int scoreLikeAction(String actionId, String label) {
        // Both arguments must be non-null, which is why callers pass an empty string for a missing
        // id or label. The exclusion check matches substrings, so any id containing ban or next
        // scores -1 even if it also says like.
        String id = actionId.toLowerCase(Locale.ROOT);
        String name = label.toLowerCase(Locale.ROOT);

        // Явно не like-кнопки отфильтровываем сразу
        if (id.contains("dislike") || id.contains("skip") || id.contains("next")
            || id.contains("prev") || id.contains("ban") || id.contains("radio")
            || name.contains("dislike") || name.contains("не нрав")
            || name.contains("скип") || name.contains("пропуст")
            || name.contains("следующ") || name.contains("предыдущ")) return -1;

        // Checks run from the highest score down and the first hit returns, so id matches beat
        // label matches. Example: id com.app.like returns 95, while id toggle with label Add to
        // favorites returns 75.
        if (id.equals("like") || id.equals("toggle_like") || id.equals("action.like")) return 100;
        if (id.endsWith(".like") || id.endsWith("_like") || id.endsWith("/like")) return 95;
        if (id.equals("unlike") || id.endsWith(".unlike") || id.endsWith("_unlike")) return 88;
        if (id.contains("remove_favorite") || id.contains("remove_from_favorites")) return 86;
        if (id.contains("favorite") || id.contains("favourite")) return 85;
        if (name.contains("лайк") || name.contains("нравится")) return 80;
        if (name.contains("избран")) return 78;
        if (name.contains("favorite") || name.contains("favourite")) return 75;
        if (name.contains("сердеч") || name.contains("heart")) return 70;
        if (name.contains("убрать") && name.contains("избран")) return 68;
        // A thumb button counts unless down appears in either the id or the label.
        if ((id.contains("thumb") || name.contains("thumb"))
            && !id.contains("down") && !name.contains("down")) {
            return 55;
        }
        if (containsLikeWord(id) || containsLikeWord(name)) return 50;
        return -1;
    }

    /**
     * Checks each occurrence for non-alphanumeric neighbours or string ends. In alike_like the
     * first hit fails, and the second, after the underscore, succeeds.
     */
    public static boolean containsLikeWord(String s) {
        int idx = s.indexOf("like");
        while (idx >= 0) {
            boolean leftBoundary = idx == 0 || !Character.isLetterOrDigit(s.charAt(idx - 1));
            boolean rightBoundary = idx + 4 >= s.length() || !Character.isLetterOrDigit(s.charAt(idx + 4));
            if (leftBoundary && rightBoundary) return true;
            idx = s.indexOf("like", idx + 1);
        }
        return false;
    }

    /**
     * First checks the attached controller's package, then scans running processes by process name
     * and by package list. Any exception is logged and treated as not running.
     */
    public static boolean isYandexRunning(MainActivity a) {
        // Сначала проверяем уже захваченный MediaController.
        synchronized (lock) {
            if (activeController != null
                && "ru.yandex.music".equals(activeController.getPackageName())) {
                return true;
            }
        }
        try {
            ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            java.util.List<ActivityManager.RunningAppProcessInfo> procs =
                am.getRunningAppProcesses();
            if (procs == null) return false;
            for (ActivityManager.RunningAppProcessInfo p : procs) {
                if (p == null) continue;
                if ("ru.yandex.music".equals(p.processName)) return true;
                if (p.pkgList != null) {
                    for (String pkg : p.pkgList) {
                        if ("ru.yandex.music".equals(pkg)) return true;
                    }
                }
            }
        } catch (Throwable t) { Log.i(TAG, "isYandexRunning: " + t.getMessage()); }
        return false;
    }

    /**
     * Delegates to the installer helper's openOrInstall with a null second argument and only logs
     * failures.
     */
    public static void launchYandexMusic(MainActivity a) {
        try { RuStoreInstaller.openOrInstall(a, null); }
        catch (Throwable t) {
            Log.w(TAG, "launch Yandex Music failed", t);
        }
    }
}
