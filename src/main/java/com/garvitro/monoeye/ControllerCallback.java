package com.garvitro.monoeye;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

/**
 * Callback on the tracked media session: a state or track change republishes now-playing, and a
 * destroyed session is dropped so another one is looked for.
 */
public final class ControllerCallback extends MediaController.Callback {

    @Override
    public void onPlaybackStateChanged(PlaybackState state) {
        NowPlayingController.updateFromController(NowPlayingController.activeController);
    }

    @Override
    public void onMetadataChanged(MediaMetadata metadata) {
        NowPlayingController.updateFromController(NowPlayingController.activeController);
    }

    @Override
    public void onSessionDestroyed() {
        NowPlayingController.attachController(null);
        NowPlayingController.refreshSessions();
    }
}
