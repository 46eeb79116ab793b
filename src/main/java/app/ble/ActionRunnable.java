/*
 * Runs one of three fixed jobs chosen by an integer code, so it can be posted to a handler or
 * thread: 0 sends a KingSong init packet through AppConfig, 1 refreshes the now-playing HUD and 2
 * refreshes media sessions; other codes do nothing.
 */
package app.ble;

import app.config.AppConfig;

import com.garvitro.monoeye.ActivityCallbacks;
import com.garvitro.monoeye.NowPlayingController;
import com.garvitro.monoeye.NowPlayingUpdate;

import valsaro.protocol.KingSongProtocol;

public final class ActionRunnable implements Runnable {
	public final int action;

	public ActionRunnable(int action) {
		this.action = action;
	}

	@Override
	public final void run() {
		switch(action) {
			case 0: {
				if(KingSongProtocol.instance == null) {
					KingSongProtocol.instance = new KingSongProtocol();
				}
				KingSongProtocol.instance.getClass();
				byte[] cmd = KingSongProtocol.buildInitPacket();
				cmd[16] = 99;
				AppConfig.instance.sendCommand(cmd);
				return;
			}
			case 1: {
				ActivityCallbacks holder = NowPlayingController.displayHolder;
				if(holder != null) {
					// Posting to the view moves the update onto the UI thread; when no display
					// holder is attached nothing is posted.
					holder.activity.hudView.post(new NowPlayingUpdate(holder, NowPlayingController.currentTitle, NowPlayingController.currentArtist, NowPlayingController.currentArt, NowPlayingController.currentPlaying, NowPlayingController.currentLiked));
				}
				return;
			}
			case 2:
				NowPlayingController.refreshSessions();
				return;
			default:
				return;
		}
	}
}
