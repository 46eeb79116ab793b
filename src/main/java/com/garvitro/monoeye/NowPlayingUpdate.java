/*
 * A snapshot of one track, built on any thread and applied on the main thread. run first
 * overwrites NowPlayingController's static current-track fields, then copies the same values into
 * the target HUD's state and invalidates it. The first constructor derives hasContent from the
 * data. The second takes hasContent as given and always targets displayHolder.
 */
package com.garvitro.monoeye;

import android.graphics.Bitmap;
import android.text.TextUtils;

/**
 * Puts a now-playing snapshot on the HUD, on the main thread. From publishDisplay it is the new
 * track, which also becomes NowPlayingController's current one; from ActionRunnable 1 it is the
 * current one again, for a HUD that was just bound.
 */
public final class NowPlayingUpdate implements Runnable {
    /** Null means NowPlayingController.displayHolder at run time. */
    public final ActivityCallbacks holder;
    public final boolean hasContent;
    public final String title;
    public final String subtitle;
    public final boolean playing;
    public final boolean liked;
    public final Bitmap art;

    public NowPlayingUpdate(ActivityCallbacks holder, String title, String subtitle, Bitmap art,
                            boolean playing, boolean liked) {
        this.holder = holder;
        // Example: an empty title with art gives true, and a null title with null art gives false.
        // A subtitle alone never counts as content.
        this.hasContent = !TextUtils.isEmpty(title) || art != null;
        this.title = title;
        this.subtitle = subtitle;
        this.playing = playing;
        this.liked = liked;
        this.art = art;
    }

    public NowPlayingUpdate(boolean hasContent, String title, String subtitle, boolean playing,
                            boolean liked, Bitmap art) {
        this.holder = null;
        this.hasContent = hasContent;
        this.title = title;
        this.subtitle = subtitle;
        this.playing = playing;
        this.liked = liked;
        this.art = art;
    }

    @Override
    public void run() {
        // The statics are written before the target check, so the current track is kept even when
        // no HUD is bound, and a HUD bound later can show it.
        NowPlayingController.currentTitle = title;
        NowPlayingController.currentArtist = subtitle;
        NowPlayingController.currentArt = art;
        NowPlayingController.currentPlaying = playing;
        NowPlayingController.currentLiked = liked;
        ActivityCallbacks target = holder != null ? holder : NowPlayingController.displayHolder;
        // With no holder, or with a holder whose activity has no HUD view yet, the HUD is left
        // untouched.
        if (target == null || target.activity.hudView == null) {
            return;
        }
        HudState state = target.activity.hudView.state;
        state.hasTrack = hasContent;
        // GaugeOverlay draws the artist line with the track under it.
        state.artist = subtitle;
        state.track = title;
        state.albumArt = art;
        state.playing = playing;
        state.liked = liked;
        // A single invalidate after all fields are set, so the next draw sees the whole track at
        // once.
        target.activity.hudView.invalidate();
    }
}
