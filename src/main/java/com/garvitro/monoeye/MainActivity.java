/*
 * Runs the app's main camera screen. While an update check runs it shows a placeholder, then it
 * runs a full overlay UI whose state lives in public fields and is saved through OverlaySettings.
 * Each key reaches dispatchKeyEvent, which branches on currentScreen: camera, radial menu, wheel,
 * settings, music list, maps or music controls. Each list screen keeps a cursor field and redraws
 * through its update method, which must build rows in the same order its CENTER handler switches
 * on. On the camera screen the keys also drive the expandable map panel, the headlight, a
 * single/double SELECT timer and the horn. resumeFullUi registers receivers, polls and the media
 * session, and onPause releases them; onDestroy also releases the tone player, wheel link,
 * location tracking and map panel, and while fullUiEnabled is false the lifecycle overrides do
 * little beyond calling super.
 */
package com.garvitro.monoeye;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadata;
import android.media.projection.MediaProjectionManager;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.async.TaskRunnable;
import app.ble.ActionRunnable;
import app.ble.ConnectTarget;
import app.ble.DeviceConnector;
import app.ble.WheelGattCallback;
import app.ble.WheelListener;
import app.ble.WheelModel;
import app.compat.CompatHelper;
import app.font.AppUpdate;
import app.gen.GeneratedSequence;
import app.licence.ResultContract;
import app.location.LocationCompat;
import app.result.LifecycleObservers;
import app.result.ResultObserver;
import app.seq.OnceSequence;
import app.seq.RequestCodeSupplier;
import app.util.ValueHolder;
import app.base64url.MultiTaskRunnable;
import app.base64url.FrameReceiver;
import app.work.BackgroundTask;

import com.garvitro.monoeye.licence.LicenceDecision;
import com.garvitro.monoeye.licence.LicenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import org.maplibre.android.maps.renderer.MapRenderer;

public class MainActivity extends androidx.activity.n_2
		implements WheelListener, HudHost {
	public static final int DEFAULT_FLAG;
	public OverlaySettings settings;

	/**
	 * Holds the latest wheel data; reconnectWheel reads lastDataTime to judge link staleness, and
	 * the Disconnect row zeroes it.
	 */
	public final TelemetryState telemetry = new TelemetryState();

	/**
	 * BLE wheel connector whose wheelSession, model, connecting and disconnected fields are read
	 * and set directly by the key handlers and reconnectWheel.
	 */
	public DeviceConnector wheelController;

	public TextView messageView;
	public CenteredScrollView radialMenu;
	public CameraPreviewHolder cameraPreview;
	public AlertDialog exitDialog;
	public LocationCallback locationTracker;
	/**
	 * While true, hideMessage, showCameraScreen and showCameraMode all leave messageView visible.
	 */
	public boolean hideMessageLocked;
	public HudView hudView;
	public SplashOverlayView overlayView;
	public TextView versionLabel;
	public TextView statusText;
	/**
	 * Picks which branch of dispatchKeyEvent handles a key; the activity starts on the camera
	 * screen.
	 */
	public ScreenMode currentScreen = ScreenMode.CAMERA;
	public int musicCursor;
	/**
	 * Together with the recognition service's LISTENING flag, makes SELECT stop speech instead of
	 * arming the press timer.
	 */
	public boolean voiceActive;

	/**
	 * Scanned wheels, shown after the Rescan and Disconnect rows, so list entry i sits at
	 * wheelCursor i + 2.
	 */
	public ArrayList<ConnectTarget> wheelList = new ArrayList<>();
	public MapDownloadManager mapDownloader;
	public ArrayList<MapRegion> mapList = new ArrayList<>();
	/**
	 * Shown in the maps title and, when the catalog is empty, as the only row.
	 */
	public String mapStatusText = "";

	public MapPipPanel mapOverlay;
	/**
	 * Music control focus: 0 previous, 1 play/pause, 2 next, any higher value like; it resets to 1
	 * each time the control screen opens.
	 */
	public int musicControlIndex = 1;
	/**
	 * Upper state of the music controls, where only CENTER/ENTER acts and a second UP leaves to
	 * the camera.
	 */
	public boolean beepActive;
	/**
	 * Root settings row that opened the current subpage, restored when BACK returns to the root.
	 */
	public int savedMenuCursor;
	public boolean mediaSessionActive;
	/**
	 * ROOT, STACKS or BARS; selects both the rows updateSettingsMenu builds and the switch the
	 * CENTER handler runs.
	 */
	public LayoutStyle settingsScreen = LayoutStyle.ROOT;
	public int settingsCursor;
	/**
	 * 0 is Rescan, 1 is Disconnect, 2 and above index into wheelList.
	 */
	public int wheelCursor;
	/**
	 * Local copy of the headlight state, flipped by DPAD_UP and flipped back when setLight returns
	 * false.
	 */
	public boolean headlightOn;
	public int barIndex;
	/**
	 * Counts region rows only; updateMapsList maps it past heading rows to a list position.
	 */
	public int mapCursor;
	public FrameLayout previewContainer;
	/**
	 * While false, keys hand off to HomeChooserActivity and the lifecycle overrides skip the
	 * full-UI work.
	 */
	public boolean fullUiEnabled;
	public BatteryMonitor batteryReceiver;
	public ListOverlayView listMenu;
	public int stackIndex;
	/**
	 * Set in onCreate; while null, requestScreencastPermission returns without doing anything.
	 */
	public HandlerTaskHolder screencastLauncher;
	/**
	 * Uptime of the last immediate HUD invalidate, the base of the 66 ms throttle in
	 * scheduleInvalidate.
	 */
	public long lastInvalidateTime;
	public long lastEventTime;
	// SELECT timing for single vs double press.
	public long lastSelectPressTime;
	/**
	 * Posted 350 ms after a first SELECT and cancelled by a second press or by a voice stop.
	 */
	public final MainActivityTask singlePressSelectRunnable = new MainActivityTask(this, 4);
	/**
	 * Posted from onWindowFocusChanged to refocus the exit button, and cancelled in exitApp.
	 */
	public final MainActivityTask focusExitButtonRunnable = new MainActivityTask(this, 7);

	/**
	 * Wall-clock time of the last reconnect attempt, used for the 15 s and 20 s guards; Disconnect
	 * zeroes it.
	 */
	public long lastWheelConnectTime;
	public final CpuUsageSampler cpuSampler = new CpuUsageSampler();
	/**
	 * Holds the AlarmTonePlayer once warmUpTonePlayer creates it, and null again after onDestroy.
	 */
	public final ValueHolder tonePlayerHolder = new ValueHolder();

	/**
	 * Main-looper handler for all delayed UI work, so onDestroy can drop every pending post in one
	 * call.
	 */
	public final Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * The three status receivers and the key receiver are registered in resumeFullUi and
	 * unregistered in onPause.
	 */
	public final MainStatusReceiver dvrReceiver = new MainStatusReceiver(this, 0);
	public final MainStatusReceiver screencastReceiver = new MainStatusReceiver(this, 1);
	public final KeyPressReceiver keyReceiver = new KeyPressReceiver();
	public final MainActivityTask voiceStopRunnable = new MainActivityTask(this, 9);
	public final MainStatusReceiver voskReceiver = new MainStatusReceiver(this, 2);
	/**
	 * First posted 5 s after each resume and removed in onPause.
	 */
	public final MainActivityTask statusPollRunnable = new MainActivityTask(this, 10);
	public final MainActivityTask cpuPollRunnable = new MainActivityTask(this, 11);

	/**
	 * The deferred HUD redraw that scheduleInvalidate posts when calls come faster than every 66
	 * ms.
	 */
	public final MainActivityTask invalidateRunnable = new MainActivityTask(this, 0);

	static {
		DEFAULT_FLAG = 0;
	}

	/**
	 * Forces the view into a full-height column of the given pixel width, pinned top-start.
	 * Existing FrameLayout params are edited in place, so their margins survive; params of any
	 * other type are replaced by fresh FrameLayout params.
	 */
	public static void applyColumnLayout(View view, int width) {
		final ViewGroup.LayoutParams current = view.getLayoutParams();
		final FrameLayout.LayoutParams params;
		if (!(current instanceof FrameLayout.LayoutParams)) {
			params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT,
					Gravity.TOP | Gravity.START);
		} else {
			params = (FrameLayout.LayoutParams) current;
			params.width = width;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			params.gravity = Gravity.TOP | Gravity.START;
		}
		view.setLayoutParams(params);
	}

	// Adds step to value, wrapping to min above max and to max below min.
	public static int wrapStep(int value, int step, int min, int max) {
		// Only one step of overflow is handled: wrapStep(100, 5, 5, 100) gives 105 > 100 and
		// returns 5, and wrapStep(5, -5, 5, 100) gives 0 < 5 and returns 100. A value already
		// below min also jumps to max, as wrapStep(2, 1, 5, 25) returns 25.
		final int next = value + step;
		if (next > max) {
			return min;
		}
		if (next < min) {
			return max;
		}
		return next;
	}

	// Wraps index into 0..max.
	public static int wrapIndex(int index, int max) {
		// Callers pass index plus one, so only one step past either end is expected: wrapIndex(6,
		// 5) returns 0 and wrapIndex(-1, 5) returns 5. The max is inclusive, so wrapIndex(x, 15)
		// cycles 16 palette indices.
		if (index < 0) {
			return max;
		}
		return index > max ? 0 : index;
	}

	/**
	 * Builds the licence text: the decision's message, or a fixed waiting text when it is null or
	 * empty, then the support ID on its own line, then after a blank line the hint or a fixed
	 * request to pass that ID to support.
	 */
	public static String buildLicenceMessage(LicenceDecision decision, String hint) {
		final StringBuilder builder = new StringBuilder();
		final String message = decision.message;
		if (message != null && !message.isEmpty()) {
			builder.append(decision.message);
		} else {
			builder.append("Ожидание активации");
		}
		builder.append('\n');
		builder.append(decision.supportId);
		if (hint != null && !hint.isEmpty()) {
			builder.append("\n\n");
			builder.append(hint);
		} else {
			builder.append("\n\nСообщите этот ID поддержке");
		}
		return builder.toString();
	}

	public final void requestScreencastPermission() {
		// MediaProjection runs only from the Activity result.
		if (screencastLauncher == null) {
			return;
		}
		// Without RECORD_AUDIO the prompt is raised with request code 100 and this call ends;
		// onRequestPermissionsResult then calls syncScreencast, which comes back here once the
		// grant exists, or the setting is switched off if it was refused.
		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 100);
			hideMessage();
			return;
		}
		try {
			MediaProjectionManager pm =
					(MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			// With no MediaProjectionManager capture can't be offered, so the setting is switched
			// off and saved rather than retried on every resume.
			if (pm == null) {
				hideMessage();
				settings.screencastEnabled = false;
				settings.saveScreencast();
				return;
			}
			// The consent screen's result goes to the ActivityCallbacks registered under this
			// launcher's key in onCreate.
			screencastLauncher.launch(pm.createScreenCaptureIntent());
		} catch (Throwable t) {
			showMessage("Screencast: ".concat(t.getClass().getSimpleName()));
			settings.screencastEnabled = false;
			settings.saveScreencast();
		}
	}

	public final void clearFocusAndHide() {
		// Explicit user-facing state changes must release lingering focus from
		// normal list/radial navigation.
		if (listMenu != null) {
			listMenu.clearFocus();
			listMenu.hide();
		}
		if (radialMenu != null) {
			radialMenu.clearFocus();
		}
		// getWindow() is null-checked before the decor view is read; clearing the decor view drops
		// focus held by any other view.
		final View decor = getWindow() != null ? getWindow().getDecorView() : null;
		if (decor != null) {
			decor.clearFocus();
		}
		// Leaving a list screen this way always lands on the radial menu, not the camera.
		showRadialMenu();
	}

	/**
	 * Limits HUD redraws to one immediate invalidate per 66 ms. With the last immediate redraw at
	 * 1000 ms, a call at 1030 ms only re-posts invalidateRunnable for 36 ms later, collapsing a
	 * burst into one deferred redraw; a call at 1070 ms redraws at once, directly on the main
	 * thread or by a post from another thread.
	 */
	public final void scheduleInvalidate() {
		if (hudView == null) {
			return;
		}
		final long now = SystemClock.uptimeMillis();
		final long since = now - lastInvalidateTime;
		if (since >= 66) {
			lastInvalidateTime = now;
			// A pending deferred redraw is dropped because this immediate one covers it.
			uiHandler.removeCallbacks(invalidateRunnable);
			if (Looper.myLooper() == Looper.getMainLooper()) {
				hudView.invalidate();
			} else {
				uiHandler.post(invalidateRunnable);
			}
		} else {
			uiHandler.removeCallbacks(invalidateRunnable);
			uiHandler.postDelayed(invalidateRunnable, 66 - since);
		}
	}

	/**
	 * Shows a message in the message view until the next hideMessage.
	 */
	public final void showMessage(String text) {
		// Does nothing before messageView exists; the text then stays until a hideMessage call
		// finds hideMessageLocked false.
		if (messageView != null) {
			messageView.setText(text);
			messageView.setVisibility(View.VISIBLE);
		}
	}

	public final void hideMessage() {
		// Most key handlers call this after each action, so the lock is what lets a message stay
		// on screen through further key presses.
		if (!hideMessageLocked && messageView != null && messageView.getVisibility() == View.VISIBLE) {
			messageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Hooks the activity into NowPlayingController. The first call, or the first after onPause or
	 * onDestroy cleared mediaSessionActive, installs the application context and an
	 * ActivityCallbacks display holder before refreshing sessions; later calls only refresh
	 * sessions and post ActionRunnable(1) to the controller's main handler.
	 */
	public final void initMediaSession() {
		NowPlayingController.enableNotificationAccess(this);
		if (!mediaSessionActive) {
			mediaSessionActive = true;
			final ActivityCallbacks cb = new ActivityCallbacks(this);
			final Context context = NowPlayingController.context = getApplicationContext();
			NowPlayingController.displayHolder = cb;
			NowPlayingController.enableNotificationAccess(context);
			NowPlayingController.refreshSessions();
			NowPlayingController.mainHandler.post(new ActionRunnable(1));
		} else {
			NowPlayingController.refreshSessions();
			NowPlayingController.mainHandler.post(new ActionRunnable(1));
		}
	}

	public final void soundHorn() {
		// Zeroing the press time makes the next SELECT open a fresh 350 ms window instead of
		// pairing with this one.
		lastSelectPressTime = 0L;
		// The horn needs a wheel session, a known model and a licence; the message is hidden
		// whether or not it is sent.
		if (wheelController.wheelSession != null
				&& wheelController.model != WheelModel.UNKNOWN) {
			if (wheelController.isLicensed()) {
				final FrameReceiver session = wheelController.wheelSession;
				if (session != null) {
					session.sendHorn();
				}
			}
			hideMessage();
			return;
		}
		hideMessage();
	}

	public final void updateCpuHud() {
		if (settings != null && settings.cpuHudEnabled) {
			// Removing before posting keeps one cpuPollRunnable queued, so repeated calls never
			// start parallel polls. With the CPU HUD off, or before settings exist, polling stops
			// and the HUD shows 0%.
			uiHandler.removeCallbacks(cpuPollRunnable);
			uiHandler.post(cpuPollRunnable);
		} else {
			uiHandler.removeCallbacks(cpuPollRunnable);
			if (hudView != null) {
				hudView.setCpuPercent(0);
			}
		}
	}

	/**
	 * The tone player is created lazily, only once either beep feature is above 0%. It stays in
	 * tonePlayerHolder until onDestroy releases it.
	 */
	public final void warmUpTonePlayer() {
		if (settings == null) {
			return;
		}
		// With both beep features at 0% or below no tone can play, so no player is created.
		if (settings.beepPwmPercent <= 0 && settings.beepSpeedPercent <= 0) {
			return;
		}
		if (tonePlayerHolder.value == null) {
			tonePlayerHolder.value = new AlarmTonePlayer(this);
		}
		((AlarmTonePlayer) tonePlayerHolder.value).warmUp();
	}

	/**
	 * Appends the permission only when it isn't granted, so the caller's list ends up holding just
	 * the permissions still to request.
	 */
	public final void addIfNotGranted(String permission, ArrayList list) {
		if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			list.add(permission);
		}
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		// Before the full UI exists, BACK, CENTER or ENTER replaces this activity with
		// HomeChooserActivity; CLEAR_TOP with SINGLE_TOP reuses an instance already on the task
		// stack instead of stacking a new one.
		if (!fullUiEnabled) {
			if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_BACK
					|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
					|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				final Intent intent = new Intent(this, HomeChooserActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
			return super.dispatchKeyEvent(event);
		}
		final int code = event.getKeyCode();
		// Always consume long CENTER key-repeat so it cannot re-fire selection or voice.
		if ((code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)
				&& event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() > 0) {
			return true;
		}
		// Key-ups and other non-down actions go straight to super; every handler below reacts to
		// the press only.
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return super.dispatchKeyEvent(event);
		}
		// While the exit dialog is up it takes every key: focus is pushed back to its positive
		// button, CENTER/ENTER confirms (or calls exitApp when the button isn't created yet), BACK
		// dismisses, and anything else is swallowed.
		if (isExitDialogShowing()) {
			focusExitDialogButton();
			if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
				final Button b = exitDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				if (b != null) {
					b.performClick();
				} else {
					exitApp();
				}
			} else if (code == KeyEvent.KEYCODE_BACK) {
				exitDialog.dismiss();
			}
			return true;
		}
		// F2 and the camera key return to the camera from any screen, once the exit dialog check
		// has passed.
		if (code == KeyEvent.KEYCODE_F2 || code == KeyEvent.KEYCODE_CAMERA) {
			showCameraScreen();
			return true;
		}
		if (currentScreen == ScreenMode.CAMERA) {
			// Any key on the camera screen fades out a still-visible overlay; the 0.05 alpha check
			// skips one that is nearly gone. The key is then handled as usual.
			if (overlayView != null && overlayView.getVisibility() == View.VISIBLE
					&& overlayView.getAlpha() > 0.05f) {
				fadeOutOverlay();
			}
			// With the map panel expanded every key is consumed here and routed by panel mode; a
			// compact or hidden panel leaves keys to the camera handlers below.
			if (mapOverlay != null && mapOverlay.state == SheetState.EXPANDED) {
				if (mapOverlay.state != SheetState.EXPANDED || mapOverlay.mapDisabled) {
					return true;
				}
				// In PANNING, UP and LEFT pass +1 and DOWN and RIGHT pass -1 to onPanDrag, BACK
				// returns to MAP mode, CENTER/ENTER reach refreshMapState with no action, and
				// other keys are swallowed without a refresh.
				if (mapOverlay.mode == PanelMode.PANNING) {
					if (code == KeyEvent.KEYCODE_BACK) {
						mapOverlay.mode = PanelMode.MAP;
						mapOverlay.updateButtons();
					} else {
						if (code == KeyEvent.KEYCODE_DPAD_UP) {
							mapOverlay.onPanDrag(0, 1);
						} else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
							mapOverlay.onPanDrag(0, -1);
						} else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
							mapOverlay.onPanDrag(1, 0);
						} else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
							mapOverlay.onPanDrag(-1, 0);
						} else if (code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER) {
							return true;
						}
					}
				} else if (mapOverlay.mode == PanelMode.MAP) {
					if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
						mapOverlay.mode = PanelMode.PANNING;
						mapOverlay.panning = true;
						mapOverlay.updateButtons();
					} else if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_BACK) {
						mapOverlay.mode = PanelMode.CONTROLS;
						mapOverlay.updateButtons();
					} else if (code == KeyEvent.KEYCODE_DPAD_DOWN
							|| code == KeyEvent.KEYCODE_DPAD_LEFT
							|| code == KeyEvent.KEYCODE_DPAD_RIGHT) {
						// Consumed without action while on the map.
					} else {
						return true;
					}
				} else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
					mapOverlay.mode = PanelMode.MAP;
					mapOverlay.updateButtons();
				} else if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_BACK) {
					if (!mapOverlay.mapDisabled && mapOverlay.state == SheetState.EXPANDED) {
						mapOverlay.state = SheetState.COMPACT;
						mapOverlay.mode = PanelMode.CONTROLS;
						mapOverlay.panning = false;
						mapOverlay.updateVisibility(false);
					}
				} else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
					// Adding length - 1 instead of subtracting 1 keeps the modulo non-negative:
					// with 4 buttons and selection 0 this gives (0 + 3) % 4 = 3, the last button.
					mapOverlay.selectedButton =
							(mapOverlay.selectedButton + mapOverlay.buttons.length - 1)
									% mapOverlay.buttons.length;
					mapOverlay.updateButtons();
				} else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
					mapOverlay.selectedButton =
							(mapOverlay.selectedButton + 1) % mapOverlay.buttons.length;
					mapOverlay.updateButtons();
				} else if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
					mapOverlay.onButtonClicked();
				} else {
					return true;
				}
				// Each handled panel key ends here, so the message view follows the new panel
				// state.
				refreshMapState();
				return true;
			}
			// BACK on the camera screen never finishes the activity itself; it opens, or
			// refocuses, a confirmation dialog whose positive button is wired to
			// ActivityClickListener.
			if (code == KeyEvent.KEYCODE_BACK) {
				if (!isFinishing()) {
					if (exitDialog != null && exitDialog.isShowing()) {
						focusExitDialogButton();
					} else {
						exitDialog = new AlertDialog.Builder(this)
								.setTitle("Выход")
								.setMessage("Выйти из MonoEYE?")
								.setPositiveButton("Выход", new ActivityClickListener(this))
								.setCancelable(true)
								.create();
						// The show, key and dismiss listeners are attached before show(), so the
						// first show event reaches its listener.
						exitDialog.setOnShowListener(new DialogShowListener(this, exitDialog));
						exitDialog.setOnKeyListener(new DialogKeyListener(this, exitDialog));
						exitDialog.setOnDismissListener(new DismissHandler(this, exitDialog));
						exitDialog.show();
						// The dialog's decor view is made focusable, also in touch mode, so it can
						// take focus for D-pad navigation.
						final Window dw = exitDialog.getWindow();
						if (dw != null) {
							dw.getDecorView().setFocusable(true);
							dw.getDecorView().setFocusableInTouchMode(true);
						}
					}
				}
				return true;
			}
			// A first press arms singlePressSelectRunnable for 350 ms. A second press inside that
			// window cancels it and runs soundHorn. For example, presses at 1000 and 1300
			// ms are 300 ms apart, which is 350 or less, so the horn path runs. A press at 1400 ms
			// would re-arm the timer instead.
			if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
				// Either the local flag or the service's LISTENING flag turns SELECT into a stop
				// command, and the pending single-press action is cancelled so it can't fire
				// afterwards.
				final boolean voiceBusy = voiceActive || VoskAsrService.LISTENING.get();
				if (voiceBusy) {
					// SELECT stops the active speech session.
					uiHandler.removeCallbacks(singlePressSelectRunnable);
					lastSelectPressTime = 0L;
					stopVoiceRecognition();
				} else {
					final long now = SystemClock.uptimeMillis();
					if (now - lastSelectPressTime <= 350) {
						// Second press inside the window.
						uiHandler.removeCallbacks(singlePressSelectRunnable);
						lastSelectPressTime = 0L;
						soundHorn();
					} else {
						// Arm the single-press action and wait for a possible second tap.
						lastSelectPressTime = now;
						uiHandler.removeCallbacks(singlePressSelectRunnable);
						uiHandler.postDelayed(singlePressSelectRunnable, 350);
					}
				}
				return true;
			} else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
				showRadialMenu();
				return true;
			} else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
				if (mapOverlay != null) {
					if (mapOverlay.state == SheetState.EXPANDED) {
						return true;
					}
					if (!mapOverlay.mapDisabled && (mapOverlay.state != SheetState.EXPANDED)) {
						final boolean fromHidden =
								mapOverlay.state == SheetState.HIDDEN;
						mapOverlay.state = SheetState.EXPANDED;
						mapOverlay.selectedButton = 0;
						mapOverlay.mode = PanelMode.CONTROLS;
						mapOverlay.panning = false;
						mapOverlay.updateVisibility(fromHidden);
						if (fromHidden) {
							final ActivityCallbacks host = mapOverlay.host;
							if (host != null) {
								final MainActivity activity = host.activity;
								// Start location updates when the map panel opens from hidden.
								if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
										== PackageManager.PERMISSION_GRANTED) {
									// Location work runs through the tracker's fields: its
									// LocationManager is looked up again and stored before any
									// provider is requested.
									final LocationCallback tracker = activity.locationTracker;
									final Context context = tracker.context;
									if ((tracker.locationManager =
											(LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
											!= null) {
										// The gps, network and passive providers are requested
										// here; the best enabled high-accuracy provider is added
										// only when it is none of those three, so no provider is
										// requested twice.
										tracker.requestUpdates("gps");
										tracker.requestUpdates("network");
										tracker.requestUpdates("passive");
										try {
											final Criteria criteria = new Criteria();
											criteria.setAccuracy(Criteria.ACCURACY_FINE);
											criteria.setPowerRequirement(Criteria.POWER_HIGH);
											final String bestProvider =
													tracker.locationManager.getBestProvider(criteria, true);
											if (bestProvider != null && !"gps".equals(bestProvider)
													&& !"network".equals(bestProvider)
													&& !"passive".equals(bestProvider)) {
												tracker.requestUpdates(bestProvider);
											}
										} catch (Throwable ignored) {
										}
										// gnssRegistered keeps the GNSS status callback registered
										// at most once across panel openings; on Android 11+ it
										// runs on the main executor, earlier on the tracker's
										// handler. A failure leaves the flag false, so the next
										// opening tries again.
										if (!tracker.gnssRegistered) {
											final LocationManager manager = tracker.locationManager;
											if (manager != null) {
												try {
													if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
														LocationCompat.registerGnssStatusCallback(manager,
																context.getMainExecutor(), tracker.gnssCallback);
													} else {
														manager.registerGnssStatusCallback(tracker.gnssCallback,
																tracker.handler);
													}
													tracker.gnssRegistered = true;
												} catch (Throwable ignored) {
												}
											}
										}
										try {
											// Seeds the map with the newer of the last GPS and
											// network readings so a position shows before live
											// updates arrive; GPS time 1,000,000 against network
											// time 1,030,000 picks the network reading.
											Location lastKnown = tracker.locationManager.getLastKnownLocation("gps");
											final Location lastNetwork =
													tracker.locationManager.getLastKnownLocation("network");
											// A missing GPS reading also falls back to the network
											// one, which may itself be null.
											if (lastKnown == null || lastNetwork != null
													&& lastKnown.getTime() < lastNetwork.getTime()) {
												lastKnown = lastNetwork;
											}
											long age;
											// Ignore fixes older than 15 minutes or from the future.
											if (lastKnown == null
													|| (age = System.currentTimeMillis() - lastKnown.getTime()) < 0L
													|| age > 900000L) {
												lastKnown = null;
											}
											if (lastKnown != null) {
												tracker.onLocation(lastKnown);
											}
										} catch (Throwable ignored) {
										}
										// On Android 11+ a fresh one-shot reading is also
										// requested; if getCurrentLocation throws,
										// requestSingleUpdate is tried instead, and both deliver
										// through LocationForwarder.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
												&& tracker.locationManager != null) {
											try {
												new Criteria().setAccuracy(Criteria.ACCURACY_FINE);
												LocationCompat.getCurrentLocation(tracker.locationManager,
														context.getMainExecutor(),
														new LocationForwarder(tracker));
											} catch (Throwable t) {
												try {
													LocationCompat.requestSingleUpdate(tracker.locationManager,
															context.getMainExecutor(),
															new LocationForwarder(tracker));
												} catch (Throwable ignored) {
												}
											}
										}
									}
								}
								final OverlaySettings hostSettings = activity.settings;
								if (hostSettings != null) {
									hostSettings.gpsEnabled = true;
									hostSettings.overlayPrefs.edit()
											.putBoolean("gpsEnabled", hostSettings.gpsEnabled).apply();
								}
								activity.refreshMapState();
							}
						}
					}
					refreshMapState();
				}
				return true;
			} else if (code == KeyEvent.KEYCODE_DPAD_UP) {
				// The light is toggled optimistically and the flag is reverted when setLight
				// reports failure. VALSARO and unknown models are skipped.
				if (wheelController.wheelSession != null
						&& wheelController.model != WheelModel.VALSARO
						&& wheelController.model != WheelModel.UNKNOWN) {
					headlightOn = !headlightOn;
					final boolean result = wheelController.setLight(headlightOn);
					hideMessage();
					if (!result) {
						headlightOn = !headlightOn;
					}
					if (hudView != null) {
						hudView.postInvalidate();
					}
				} else {
					hideMessage();
				}
				return true;
			} else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
				currentScreen = ScreenMode.MUSIC_CONTROL;
				if (radialMenu != null) {
					radialMenu.hide();
				}
				if (listMenu != null) {
					listMenu.hide();
				}
				musicControlIndex = 1;
				beepActive = false;
				NowPlayingController.enableNotificationAccess(this);
				initMediaSession();
				NowPlayingController.isYandexRunning(this);
				hideMessage();
				updateMusicHud();
				return true;
			}
		} else if (currentScreen == ScreenMode.RADIAL) {
			if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_DPAD_LEFT
					|| code == KeyEvent.KEYCODE_DPAD_RIGHT) {
				showCameraScreen();
			} else if (code == KeyEvent.KEYCODE_DPAD_UP) {
				radialMenu.select(radialMenu.selectedIndex - 1);
			} else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
				radialMenu.select(radialMenu.selectedIndex + 1);
			} else if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
				// The selection is read as a RadialItem ordinal, so the radial entries must follow
				// the enum's order.
				final RadialItem item = RadialItem.values()[radialMenu.selectedIndex];
				// The wheel list opens on Rescan and starts a scan right away, but only with the
				// Bluetooth or location permission.
				if (item == RadialItem.WHEEL) {
					currentScreen = ScreenMode.WHEEL;
					if (radialMenu != null) {
						radialMenu.hide();
					}
					wheelCursor = 0;
					hideMessage();
					updateWheelMenu();
					listMenu.show();
					if (hasLocationPermission()) {
						wheelController.startScan("");
					}
				} else if (item == RadialItem.SETTINGS) {
					// Settings always open on the root page with every cursor and slot index
					// reset, and display prefs are reloaded so the rows show saved values.
					currentScreen = ScreenMode.SETTINGS;
					if (radialMenu != null) {
						radialMenu.hide();
					}
					settingsCursor = 0;
					savedMenuCursor = 0;
					stackIndex = 0;
					barIndex = 0;
					settingsScreen = LayoutStyle.ROOT;
					settings.loadDisplayPrefs();
					hideMessage();
					updateSettingsMenu();
					listMenu.show();
				} else if (item == RadialItem.MUSIC) {
					currentScreen = ScreenMode.MUSIC;
					if (radialMenu != null) {
						radialMenu.hide();
					}
					musicCursor = 0;
					hideMessage();
					updateMusicMenu();
					listMenu.show();
				} else if (item == RadialItem.MAPS) {
					// The maps list opens showing a status text while the catalog refresh runs;
					// ActivityHolder(this, 1) receives that refresh's result.
					currentScreen = ScreenMode.MAPS;
					if (radialMenu != null) {
						radialMenu.hide();
					}
					mapCursor = 0;
					mapStatusText = "Обновление каталога…";
					updateMapsList();
					listMenu.show();
					mapDownloader.refreshCatalog(new ActivityHolder(this, 1));
					hideMessage();
				}
			}
			return true;
		} else if (currentScreen == ScreenMode.WHEEL) {
			// BACK/LEFT leave through clearFocusAndHide, which lands on the radial menu.
			if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_DPAD_LEFT) {
				clearFocusAndHide();
			} else if (code == KeyEvent.KEYCODE_DPAD_UP) {
				wheelCursor = Math.max(0, wheelCursor - 1);
				updateWheelMenu();
			} else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
				// Rows are Rescan, Disconnect and one per scanned wheel, so the last index is
				// wheelList.size() + 1; with 3 wheels the cursor stops at 4.
				wheelCursor = Math.min(wheelList.size() + 1, wheelCursor + 1);
				updateWheelMenu();
			} else if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
				if (wheelCursor == 0) {
					wheelController.startScan("");
					hideMessage();
				} else if (wheelCursor == 1) {
					// "Disconnect" forgets the paired wheel.
					wheelController.disconnect();
					// Clearing the saved address stops reconnectWheel from reconnecting, since
					// it returns on an empty address. The zeroed times make the link count as
					// stale.
					settings.saveWheel("", "", WheelModel.UNKNOWN);
					telemetry.lastDataTime = 0L;
					lastWheelConnectTime = 0L;
					hideMessage();
					clearFocusAndHide();
				} else if (wheelCursor >= 2 && wheelCursor - 2 < wheelList.size()) {
					final ConnectTarget target = wheelList.get(wheelCursor - 2);
					settings.saveWheel(target.address, target.name, WheelModel.UNKNOWN);
					wheelController.connect(target);
					clearFocusAndHide();
				}
			}
			return true;
		} else if (currentScreen == ScreenMode.SETTINGS) {
			// BACK/LEFT on a subpage return to the root with the cursor back on the row that
			// opened it; on the root they leave settings.
			if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_DPAD_LEFT) {
				if (settingsScreen != LayoutStyle.ROOT) {
					settingsScreen = LayoutStyle.ROOT;
					settingsCursor = savedMenuCursor;
					hideMessage();
					updateSettingsMenu();
				} else {
					clearFocusAndHide();
				}
			} else if (code == KeyEvent.KEYCODE_DPAD_UP) {
				settingsCursor = Math.max(0, settingsCursor - 1);
				updateSettingsMenu();
			} else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
				// Each settings page has eight rows, so the cursor tops out at 7 on every page.
				final int max = switch (settingsScreen) {
					case STACKS -> 7;
					case BARS -> 7;
					default -> 7;
				};
				settingsCursor = Math.min(max, settingsCursor + 1);
				updateSettingsMenu();
			} else if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
				// Root rows, in updateSettingsMenu order: DVR mode, screencast, CPU HUD, Stacks,
				// Bars, beep PWM level, PWM volume and beep speed.
				if (settingsScreen == LayoutStyle.ROOT) {
					switch (settingsCursor) {
						case 0 -> {
							final PipLayout mode = settings.dvrMode;
							final PipLayout[] modes = PipLayout.values();
							// Moves to the next PipLayout by ordinal, wrapping from the last
							// constant to the first, then saves and applies it.
							settings.dvrMode = modes[(mode.ordinal() + 1) % modes.length];
							settings.saveDvrMode();
							applyDvrMode();
						}
						case 1 -> {
							if (settings.screencastEnabled) {
								settings.screencastEnabled = false;
								settings.saveScreencast();
								ScreencastService.stop(this);
								setScreencastState(false);
								hideMessage();
							} else {
								// Turning screencast on first stops speech recognition so it no
								// longer holds the microphone, then asks for RECORD_AUDIO and
								// capture consent.
								settings.screencastEnabled = true;
								settings.saveScreencast();
								if (voiceActive || VoskAsrService.LISTENING.get()) {
									stopVoiceRecognition();
								} else if (VoskAsrService.LISTENING.get()) {
									VoskAsrService.stop(this, false);
								}
								requestScreencastPermission();
								hideMessage();
							}
						}
						case 2 -> {
							settings.cpuHudEnabled = !settings.cpuHudEnabled;
							settings.overlayPrefs.edit().putBoolean("cpuHudEnabled", settings.cpuHudEnabled).apply();
							if (hudView != null) {
								hudView.setCpuHudEnabled(settings.cpuHudEnabled);
							}
							updateCpuHud();
							hideMessage();
						}
						case 3 -> {
							savedMenuCursor = 3;
							settingsScreen = LayoutStyle.STACKS;
							settingsCursor = 0;
							hideMessage();
							updateSettingsMenu();
						}
						case 4 -> {
							savedMenuCursor = 4;
							settingsScreen = LayoutStyle.BARS;
							settingsCursor = 0;
							if (settingsScreen != LayoutStyle.STACKS) {
								hideMessage();
							} else {
								hideMessage();
							}
							updateSettingsMenu();
						}
						case 5 -> {
							// Level cycle: Off, 1%, 5%, then 5% steps up to 100%, then Off. An
							// off-grid value rounds up, as 7 gives ((7 / 5) + 1) * 5 = 10; 95
							// gives 100 and 100 gives 0.
							final int pwm = settings.beepPwmPercent;
							final int next = pwm <= 0
									? 1
									: (pwm == 1
											? 5
											: (pwm >= 100 ? 0 : ((pwm / 5) + 1) * 5));
							settings.beepPwmPercent = next > 100 ? 0 : next;
							settings.saveBeepSettings();
							warmUpTonePlayer();
						}
						case 6 -> {
							// Volume steps by 5% within 5..100, and 100 wraps to 5, so it never
							// reaches 0.
							settings.beepPwmVolumePercent = wrapStep(settings.beepPwmVolumePercent, 5, 5, 100);
							settings.saveBeepSettings();
						}
						case 7 -> {
							// Off -> 50%, then +5% steps; 100% wraps to Off.
							int v = settings.beepSpeedPercent;
							if (v <= 0) {
								v = 50;
							} else if (v >= 100) {
								v = 0;
							} else {
								v = Math.min(100, v + 5);
							}
							settings.beepSpeedPercent = v;
							settings.saveBeepSettings();
							warmUpTonePlayer();
						}
						default -> {
						}
					}
				} else if (settingsScreen == LayoutStyle.STACKS) {
					// Stack rows edit settings.stackSlots[stackIndex]; each change except the
					// on/off toggle and the slot switch is saved for that slot with saveStack.
					final StackSlot stack = settings.stackSlots[stackIndex];
					switch (settingsCursor) {
						case 0 -> {
							settings.digitsEnabled = !settings.digitsEnabled;
							settings.overlayPrefs.edit().putBoolean("digitsEnabled", settings.digitsEnabled).apply();
						}
						// Slot indices cycle 0..5, shown as Stack 1 to 6.
						case 1 -> stackIndex = wrapIndex(stackIndex + 1, 5);
						case 2 -> {
							final TelemetryField[] fields = TelemetryField.values();
							// Steps the stack's metric through every TelemetryField, wrapping from
							// the last constant to the first.
							stack.metric = fields[wrapIndex(stack.metric.ordinal() + 1, fields.length - 1)];
							settings.saveStack(stackIndex);
						}
						case 3 -> {
							// Colors are indices 0..15 into OverlaySettings.PALETTE_NAMES.
							stack.textColor = wrapIndex(stack.textColor + 1, 15);
							settings.saveStack(stackIndex);
						}
						case 4 -> {
							stack.outlineColor = wrapIndex(stack.outlineColor + 1, 15);
							settings.saveStack(stackIndex);
						}
						case 5 -> {
							// Outline size runs 0..12, width 5..25% and height 10..50%, each
							// stepping by 1 and wrapping to its low end.
							stack.outlineWidth = wrapStep(stack.outlineWidth, 1, 0, 12);
							settings.saveStack(stackIndex);
						}
						case 6 -> {
							stack.width = wrapStep(stack.width, 1, 5, 25);
							settings.saveStack(stackIndex);
						}
						case 7 -> {
							stack.height = wrapStep(stack.height, 1, 10, 50);
							settings.saveStack(stackIndex);
						}
						default -> {
						}
					}
				} else {
					// Bar rows edit settings.scaleConfigs[barIndex], whose metric is the shown
					// field, count the bar's max and index its palette color.
					final MetricSlot m = settings.scaleConfigs[barIndex];
					switch (settingsCursor) {
						case 0 -> {
							settings.scalesEnabled = !settings.scalesEnabled;
							settings.overlayPrefs.edit().putBoolean("scalesEnabled", settings.scalesEnabled).apply();
						}
						case 1 -> {
							// Wrap through opacity 5..100% in 5% steps.
							settings.scaleOpacityPercent = wrapStep(settings.scaleOpacityPercent,
									5, 5, 100);
							// Opacity is saved with commit(), which writes synchronously, and is
							// clamped again on its way to storage.
							settings.overlayPrefs.edit().putInt("scaleOpacityPercent",
									OverlaySettings.clamp(settings.scaleOpacityPercent, 5, 100)).commit();
						}
						case 2 -> {
							// Horizontal thickness runs 3..20% and vertical 3..15%, both saved by
							// saveBarThickness.
							settings.barHThicknessPercent = wrapStep(settings.barHThicknessPercent,
									1, 3, 20);
							settings.saveBarThickness();
						}
						case 3 -> {
							settings.barVThicknessPercent = wrapStep(settings.barVThicknessPercent,
									1, 3, 15);
							settings.saveBarThickness();
						}
						// Bar indices cycle 0..3.
						case 4 -> barIndex = wrapIndex(barIndex + 1, 3);
						case 5 -> {
							final TelemetryField previous = (TelemetryField) m.metric;
							final TelemetryField[] values = TelemetryField.values();
							final TelemetryField next = (TelemetryField) (m.metric =
									values[wrapIndex(previous.ordinal() + 1, values.length - 1)]);
							// Switching to EMPTY leaves count untouched.
							if (next != TelemetryField.EMPTY) {
								// A customized max carries over to the new field when it fits its range.
								if (previous != TelemetryField.EMPTY
										&& m.count != OverlaySettings.defaultMax(previous)) {
									final int oldMax = m.count;
									// clampMax returning the old max unchanged means it lay inside
									// the previous field's range; only then is it kept, clamped
									// into the new field's range, and otherwise the new field's
									// default applies.
									if (OverlaySettings.clampMax(previous, oldMax) == oldMax) {
										m.count = OverlaySettings.clampMax((TelemetryField) m.metric, m.count);
									} else {
										m.count = OverlaySettings.defaultMax((TelemetryField) m.metric);
									}
								} else {
									m.count = OverlaySettings.defaultMax((TelemetryField) m.metric);
								}
							}
							settings.saveScale(barIndex);
						}
						case 6 -> {
							final TelemetryField field = (TelemetryField) m.metric;
							// An EMPTY bar has no max to step.
							if (field == TelemetryField.EMPTY) {
								break;
							}
							// Step by field: 500 for POWER, 10 for wheel speed, GPS speed and
							// trip, 1 for voltage, and 5 for any other field.
							int step = 10;
							if (field == TelemetryField.POWER) {
								step = 500;
							} else if (field != TelemetryField.WHEEL_SPEED
									&& field != TelemetryField.GPS_SPEED && field != TelemetryField.TRIP) {
								step = field == TelemetryField.VOLTAGE ? 1 : 5;
							}
							int nextMax = m.count + step;
							// clampMax at 1 and at 99999 gives the field's lowest and highest
							// allowed max, so stepping past the top wraps to the bottom, and the
							// final clampMax keeps the result in range.
							final int minM = OverlaySettings.clampMax(field, 1);
							final int maxM = OverlaySettings.clampMax((TelemetryField) m.metric, 99999);
							if (nextMax > maxM) {
								nextMax = minM;
							}
							if (nextMax < minM) {
								nextMax = maxM;
							}
							m.count = OverlaySettings.clampMax((TelemetryField) m.metric, nextMax);
							settings.saveScale(barIndex);
						}
						case 7 -> {
							// Bar color cycles palette indices 0..15.
							m.index = wrapIndex(m.index + 1, 15);
							settings.saveScale(barIndex);
						}
						default -> {
						}
					}
				}
				// Each CENTER change redraws the HUD and the menu so the new value shows at once.
				hudView.invalidate();
				updateSettingsMenu();
			}
			return true;
		} else if (currentScreen == ScreenMode.MUSIC) {
			// Music rows, in updateMusicMenu order: the player app, notification access, HUD
			// display and the accessibility cursor service.
			if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_DPAD_LEFT) {
				clearFocusAndHide();
			} else if (code == KeyEvent.KEYCODE_DPAD_UP) {
				musicCursor = Math.max(0, musicCursor - 1);
				updateMusicMenu();
			} else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
				// Four rows, so the cursor stops at 3.
				musicCursor = Math.min(3, musicCursor + 1);
				updateMusicMenu();
			} else if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
				if (musicCursor == 0) {
					// Row 0 hands off to the installer helper with an ActivityCallbacks for its
					// outcome.
					RuStoreInstaller.openOrInstall(this, new ActivityCallbacks(this));
				} else if (musicCursor == 1) {
					NowPlayingController.enableNotificationAccess(this);
					// With the notification listener enabled the media session is attached;
					// otherwise the system's notification-listener settings page opens so access
					// can be granted.
					if (NowPlayingController.isListenerEnabled(this)) {
						hideMessage();
						initMediaSession();
					} else {
						hideMessage();
						try {
							final Intent i = new Intent(
									"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
						} catch (final Throwable t) {
							Log.w("NowPlaying", "open notification access settings failed", t);
						}
					}
					updateMusicMenu();
				} else if (musicCursor == 2) {
					settings.nowPlayingHudEnabled = !settings.nowPlayingHudEnabled;
					settings.overlayPrefs.edit().putBoolean("nowPlayingHudEnabled", settings.nowPlayingHudEnabled).apply();
					if (hudView != null) {
						hudView.setNowPlayingHudEnabled(settings.nowPlayingHudEnabled);
					}
					hideMessage();
					updateMusicMenu();
				} else if (musicCursor == 3) {
					// Row 3 needs Android 9+; there it opens accessibility settings whether or not
					// the service is already on.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						if (!YandexMusicCursorService.isEnabled(this)) {
							hideMessage();
						} else hideMessage();
						final Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
						updateMusicMenu();
					} else hideMessage();
				}
			}
			return true;
		} else if (currentScreen == ScreenMode.MAPS) {
			if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_DPAD_LEFT) {
				clearFocusAndHide();
			} else if (code == KeyEvent.KEYCODE_DPAD_UP) {
				mapCursor = Math.max(0, mapCursor - 1);
				updateMapsList();
			} else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
				// The cursor counts regions, not heading rows, so it stops at mapList.size() - 1,
				// or at 0 for an empty list.
				mapCursor = Math.min(Math.max(0, mapList.size() - 1), mapCursor + 1);
				updateMapsList();
			} else {
				if (code == KeyEvent.KEYCODE_DEL) {
					// DEL deselects the region and removes its local files.
					if (mapCursor >= 0 && mapCursor < mapList.size()) {
						final MapRegion region = mapList.get(mapCursor);
						final OverlaySettings regionSettings = mapDownloader.settings;
						regionSettings.removeMapRegion(region.id);
						final File file = mapDownloader.fileFor(region);
						if (file.exists()) {
							file.delete();
						}
						// The partial download beside the region file, with a .part suffix, is
						// removed too, and so is the stored digest for the region.
						final File partFile = new File(file.getParentFile(), region.fileName.concat(".part"));
						if (partFile.exists()) {
							partFile.delete();
						}
						final String regionId = region.id;
						if (!regionId.isEmpty()) {
							regionSettings.overlayPrefs.edit().remove("mapRegionDigest.".concat(regionId)).apply();
						}
						if (mapOverlay != null) {
							// The map panel reloads its style after the region's files change.
							mapOverlay.loadStyleAsync();
						}
						hideMessage();
						updateMapsList();
						return true;
					}
				}
				if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
					if (mapCursor >= 0 && mapCursor < mapList.size()) {
						final MapRegion region = mapList.get(mapCursor);
						// off is true for a region that is already selected, which makes CENTER a
						// deselect.
						final boolean off = settings.selectedMapRegions.contains(region.id);
						mapStatusText = off ? "Отключение…" : "Подготовка загрузки…";
						updateMapsList();
						final ActivityCallbacks callbacks = new ActivityCallbacks(this, off);
						// Without a MonoEYE licence the selection is left as it is and the failure
						// is reported to the callbacks through reportFailure.
						if (!LicenceManager.get().isMonoEyePermitted(mapDownloader.context)) {
							mapDownloader.reportFailure(callbacks, region, "MonoEYE licence unavailable");
						} else if (mapDownloader.settings.selectedMapRegions.contains(region.id)) {
							// Deselecting removes the region id and posts DownloadTask kind 0 to
							// the downloader's handler.
							mapDownloader.settings.removeMapRegion(region.id);
							mapDownloader.handler.post(new DownloadTask(callbacks, region, 0));
						} else {
							// Selecting a region replaces the regions it includes or that include it.
							final HashSet selected = new HashSet<>(mapDownloader.settings.selectedMapRegions);
							// For example, with {A, D} selected, region C including A, and D
							// including C, selecting C removes A and D and saves {C}.
							for (String includedId : (List<String>) region.includes) {
								selected.remove(includedId);
							}
							for (MapRegion other : (List<MapRegion>) mapDownloader.regions) {
								if (other.includes.contains(region.id)) {
									selected.remove(other.id);
								}
							}
							selected.add(region.id);
							mapDownloader.settings.saveMapRegions(selected);
							// A region whose files are complete only needs DownloadTask kind 1
							// posted; otherwise BackgroundTask kind 4 runs on a new thread named
							// after the region id, off the main thread.
							if (mapDownloader.isComplete(region)) {
								mapDownloader.handler.post(new DownloadTask(callbacks, region, 1));
							} else {
								new Thread(new BackgroundTask(mapDownloader, region, callbacks, 4),
										"monoeye-map-".concat(region.id)).start();
							}
						}
					}
				}
			}
			return true;
		} else if (currentScreen == ScreenMode.MUSIC_CONTROL) {
			// Music controls go to handleMusicKey, and every key is consumed.
			handleMusicKey(code);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Applies settings.dvrMode. An enabled mode marks the preview DVR-active and starts the record
	 * service, forcing the start if it already runs; a disabled mode stops the service, clears the
	 * preview and HUD recording state, binds a StockTripRecorder and refreshes CPU polling.
	 */
	public final void applyDvrMode() {
		if (settings != null && settings.dvrMode.isEnabled()) {
			if (cameraPreview != null) {
				cameraPreview.setDvrActive(true);
			}
			if (DvrRecordService.running.get()) {
				DvrRecordService.startServiceForced(this);
			} else {
				DvrRecordService.startIfEnabled(this);
			}
		} else {
			DvrRecordService.stopService(this);
			if (cameraPreview != null) {
				cameraPreview.setDvrActive(false);
			}
			new StockTripRecorder(this).bindRecordService();
			if (hudView != null) {
				hudView.setRecording(false);
			}
			updateCpuHud();
		}
	}

	/**
	 * The control row shows only on MUSIC_CONTROL, and the hint only while the player app is not
	 * running.
	 */
	public final void updateMusicHud() {
		if (hudView == null) return;
		final boolean active = currentScreen == ScreenMode.MUSIC_CONTROL;
		final boolean hint = active && !NowPlayingController.isYandexRunning(this);
		hudView.showMusicControls(active, musicControlIndex, beepActive, hint);
	}

	public final void setScreencastState(boolean active) {
		if (hudView != null) hudView.setScreencasting(active);
		// Vosk yields the microphone to ScreencastService.
		if (ScreencastService.RUNNING.get() && VoskAsrService.LISTENING.get()) {
			VoskAsrService.stop(this, false);
		}
	}

	/**
	 * Clears the local flag before stopping the service, cancels the pending voiceStopRunnable and
	 * blanks the HUD voice text.
	 */
	public final void stopVoiceRecognition() {
		voiceActive = false;
		VoskAsrService.stop(this, true);
		uiHandler.removeCallbacks(voiceStopRunnable);
		if (hudView != null) {
			hudView.showVoiceText("", "", false);
		}
		hideMessage();
	}

	/**
	 * Returns to the camera with both menus hidden. It hides the message without checking its
	 * visibility, yet still respects hideMessageLocked.
	 */
	public final void showCameraScreen() {
		currentScreen = ScreenMode.CAMERA;
		if (radialMenu != null) {
			radialMenu.hide();
		}
		if (listMenu != null) {
			listMenu.hide();
		}
		beepActive = false;
		if (hudView != null) {
			hudView.showMusicControls(false, musicControlIndex, false, false);
		}
		if (!hideMessageLocked && messageView != null) {
			messageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Like showCameraScreen but leaves the radial and list menus as they are; the music control
	 * keys use it.
	 */
	public final void showCameraMode() {
		currentScreen = ScreenMode.CAMERA;
		beepActive = false;
		if (hudView != null) {
			hudView.showMusicControls(false, musicControlIndex, false, false);
		}
		if (!hideMessageLocked && messageView != null) {
			messageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Cancels any running fade first, so a repeat call restarts from the current alpha; the fade
	 * to 0 takes 180 ms and MultiTaskRunnable kind 12 runs at its end.
	 */
	public final void fadeOutOverlay() {
		if (overlayView == null || overlayView.getVisibility() != View.VISIBLE) {
			return;
		}
		final View target = overlayView;
		target.animate().cancel();
		target.animate()
				.alpha(0f)
				.setDuration(180)
				.withEndAction(new MultiTaskRunnable(12, target))
				.start();
	}

	/**
	 * Acts only once the dialog has created its positive button, and always focuses on the main
	 * thread.
	 */
	public final void focusExitDialogButton() {
		if (!isExitDialogShowing()) {
			return;
		}
		final AlertDialog dialog = exitDialog;
		final Button p = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (p == null) {
			return;
		}
		// TaskRunnable kind 10 gets the dialog; it runs at once on the main thread and is posted
		// to uiHandler from any other thread.
		final Runnable focusButton = new TaskRunnable(this, dialog, 10, false);
		if (Looper.myLooper() == Looper.getMainLooper()) {
			focusButton.run();
		} else {
			uiHandler.post(focusButton);
		}
	}

	/**
	 * Brings the screencast service in line with the setting: off stops a running service and
	 * clears the HUD flag; on with neither streaming nor running starts the permission flow;
	 * otherwise the HUD follows the streaming flag.
	 */
	public final void syncScreencast() {
		if (settings == null) return;
		if (!settings.screencastEnabled) {
			if (ScreencastService.RUNNING.get()) {
				ScreencastService.stop(this);
			}
			setScreencastState(false);
		} else if (!ScreencastService.streaming
				&& !ScreencastService.RUNNING.get()) {
			requestScreencastPermission();
		} else {
			setScreencastState(ScreencastService.streaming);
		}
	}

	/**
	 * Restarts the BLE link to the saved wheel, gated by permission, Bluetooth, a saved address
	 * and timing. forceWheelConnect skips the staleness and 15 s checks but not the guard for an
	 * attempt still connecting.
	 */
	public final void reconnectWheel(final boolean forceWheelConnect) {
		if (!hasLocationPermission() || !wheelController.isBluetoothOn()) {
			return;
		}
		final String savedAddress = settings.wheelAddress;
		if (savedAddress == null || savedAddress.isEmpty()) {
			hideMessage();
			return;
		}
		// An active BLE link restarts only after DATA-time staleness.
		final long nowMs = System.currentTimeMillis();
		// The link is stale with no data yet or a last frame over 20 s old. For example, data 25 s
		// ago and a last attempt 10 s ago: stale, but 10 s < 15 s, so an unforced call still
		// returns.
		final boolean wheelLinkStale =
				telemetry.lastDataTime == 0L
						|| (nowMs - telemetry.lastDataTime) > 20000L;
		if (!forceWheelConnect && !wheelLinkStale) {
			return;
		}
		if (!forceWheelConnect && nowMs - lastWheelConnectTime < 15000L) {
			return;
		}
		// An attempt still connecting gets 20 s before another starts, even when forced.
		if (wheelController.connecting
				&& nowMs - lastWheelConnectTime < 20000L) {
			return;
		}
		// The time is stored before the licence check, so a refused or failed attempt also counts
		// toward the throttle.
		lastWheelConnectTime = nowMs;
		final String address = settings.wheelAddress;
		String name = settings.wheelName;
		if (!wheelController.isLicensed()) {
			wheelController.disconnect();
		} else if (wheelController.isBluetoothOn() && !TextUtils.isEmpty(address)) {
			try {
				final BluetoothDevice device = wheelController.bluetoothAdapter.getRemoteDevice(address);
				if (TextUtils.isEmpty(name)) {
					name = "Saved wheel";
				}
				// Recheck licence immediately before opening GATT.
				if (!wheelController.isLicensed()) {
					wheelController.disconnect();
				} else if (device != null) {
					// Scanning and the old link are stopped first; connecting and disconnected are
					// set after disconnect() and before connectGatt, so the connecting guard above
					// sees this attempt. autoConnect false with TRANSPORT_LE asks for a direct LE
					// connection.
					wheelController.stopScan();
					wheelController.disconnect();
					wheelController.disconnected = false;
					wheelController.connecting = true;
					wheelController.deviceName = name;
					final WheelGattCallback wheelGattCallback =
							wheelController.gattCallback;
					wheelController.gatt =
							device.connectGatt(wheelController.appContext, false,
									wheelGattCallback, BluetoothDevice.TRANSPORT_LE);
				}
			} catch (final Throwable t) {
				wheelController.startScan(address);
			}
		}
	}

	/**
	 * Pending button-focus posts are cancelled and the dialog is dismissed before the task is removed.
	 */
	public final void exitApp() {
		uiHandler.removeCallbacks(focusExitButtonRunnable);
		if (exitDialog != null && exitDialog.isShowing()) {
			exitDialog.dismiss();
		}
		// finishAndRemoveTask drops the task from recents, and finishAffinity also finishes
		// activities beneath with the same affinity.
		finishAndRemoveTask();
		finishAffinity();
	}

	/**
	 * Sets a full-screen, keep-screen-on window, registers the screen-capture result handler, then
	 * shows a black placeholder with a status line while AppUpdate.check runs with one
	 * ActivityCallbacks as both of its callbacks.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, which runs near the end of this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Registers the screen-capture result launcher with the activity result registry.
		final ResultContract contract = new ResultContract(8);
		final ActivityCallbacks resultCallbacks = new ActivityCallbacks(this);
		final androidx.activity.l_2 reg = O;
		final String key = "activity_rq#" + N.getAndIncrement();
		final androidx.lifecycle.q_2 owner = G;
		// Registration throws if the lifecycle check against STARTED passes, as the message
		// states, which is why it runs inside onCreate.
		if (owner.c.a(
				androidx.lifecycle.l_2.STARTED)) {
			throw new IllegalStateException(
					("LifecycleOwner " + this + " is attempting to register while current state is " + owner.c +
							". LifecycleOwners must call register before they are STARTED.").toString());
		}
		LinkedHashMap keyToRequestCode = reg.b;
		if ((Integer) keyToRequestCode.get(key) == null) {
			// Pick the first random request code not yet in use.
			final Iterator iterator =
					new OnceSequence(new GeneratedSequence(1, new RequestCodeSupplier())).iterator();
			Number number;
			int intValue;
			Map requestCodeToKey;
			// Candidates come from RequestCodeSupplier; the loop skips any code already in the
			// request-code map and throws only if the sequence runs out.
			do {
				if (!iterator.hasNext()) {
					throw new NoSuchElementException("Sequence contains no element matching the predicate.");
				}
				number = (Number) iterator.next();
				intValue = number.intValue();
				requestCodeToKey = reg.a;
			} while (requestCodeToKey.containsKey(intValue));
			// Code and key go into both maps, so each can be looked up from the other.
			final int requestCode = number.intValue();
			requestCodeToKey.put(requestCode, key);
			keyToRequestCode.put(key, requestCode);
		}
		LinkedHashMap keyToObservers = reg.c;
		LifecycleObservers observers = (LifecycleObservers) keyToObservers.get(key);
		// An observer holder already stored for the key is reused; otherwise a new one is made for
		// this lifecycle owner.
		if (observers == null) {
			observers = new LifecycleObservers(owner);
		}
		// The ResultObserver carries resultCallbacks and the contract; it is added to the
		// lifecycle and to the holder's list before the holder is stored under the key.
		final ResultObserver observer = new ResultObserver(reg, key, resultCallbacks, contract);
		observers.lifecycle.a(observer);
		observers.observers.add(observer);
		keyToObservers.put(key, observers);

		// The launcher wraps the same registry, key and contract, so requestScreencastPermission
		// launches through this registration.
		screencastLauncher = new HandlerTaskHolder(reg, key, contract);
		final LinearLayout placeholder = new LinearLayout(this);
		placeholder.setOrientation(LinearLayout.VERTICAL);
		placeholder.setBackgroundColor(android.graphics.Color.BLACK);
		placeholder.setGravity(Gravity.CENTER);
		statusText = new TextView(this);
		statusText.setText("проверка обновлений…");
		statusText.setTextColor(android.graphics.Color.WHITE);
		statusText.setTextSize(18);
		statusText.setGravity(Gravity.CENTER);
		placeholder.addView(statusText);
		setContentView(placeholder);

		final ActivityCallbacks updateCallbacks = new ActivityCallbacks(this);
		AppUpdate.check(this, updateCallbacks, updateCallbacks);
	}

	@Override
	public final void onDestroy() {
		// Every post on uiHandler is dropped first, in either UI mode, so no invalidate, select or
		// poll runnable runs after destruction.
		uiHandler.removeCallbacksAndMessages(null);
		// With the full UI off, the rest of the teardown is skipped.
		if (!fullUiEnabled) {
			super.onDestroy();
			return;
		}
		uiHandler.removeCallbacks(cpuPollRunnable);
		// The tone player is stopped and released under its own lock. It is then dropped so
		// warmUpTonePlayer would create a new one.
		final AlarmTonePlayer tonePlayer = (AlarmTonePlayer) tonePlayerHolder.value;
		if (tonePlayer != null) {
			synchronized (tonePlayer) {
				((Handler) tonePlayer.handler).removeCallbacks((MultiTaskRunnable) tonePlayer.stopRunnable);
				tonePlayer.stopAndReleaseTrack();
				tonePlayer.abandonAudioFocus();
			}
			tonePlayerHolder.value = null;
		}
		// The wheel link, scanning and location updates are stopped.
		wheelController.disconnect();
		wheelController.stopScan();
		locationTracker.stop();
		// The battery receiver is unregistered if still registered, with errors ignored, and then
		// dropped.
		if (batteryReceiver != null) {
			if (batteryReceiver.registered) {
				try {
					batteryReceiver.context.unregisterReceiver(batteryReceiver.receiver);
				} catch (Throwable ignored) {
				}
				batteryReceiver.registered = false;
			}
			batteryReceiver = null;
		}
		// Same media teardown as onPause: under NowPlayingController.lock the callback is detached
		// from the active controller and the controller reference cleared.
		if (mediaSessionActive) {
			mediaSessionActive = false;
			NowPlayingController.displayHolder = null;
			synchronized (NowPlayingController.lock) {
				final MediaController controller = NowPlayingController.activeController;
				if (controller != null) {
					try {
						controller.unregisterCallback(NowPlayingController.controllerCallback);
					} catch (Throwable ignored) {
					}
					NowPlayingController.activeController = null;
				}
			}
		}
		// Marks the panel disabled and stops its update ticks, then nulls its views, button slots,
		// map and host so the panel no longer reaches the destroyed activity.
		if (mapOverlay != null) {
			final MapPipPanel panel = mapOverlay;
			panel.mapDisabled = true;
			panel.handler.removeCallbacks(panel.updateRunnable);
			panel.mapReady = false;
			panel.tracking = false;
			panel.state = SheetState.HIDDEN;
			panel.lastSatelliteText = null;
			panel.controlsLayout = null;
			panel.mapFrame = null;
			panel.counterText = null;
			panel.markerOverlay = null;
			for (int i = 0; i < panel.buttons.length; i++) {
				panel.buttons[i] = null;
			}
			final org.maplibre.android.maps.D_2 mapView = panel.mapView;
			if (mapView != null) {
				mapView.a();
				panel.mapView = null;
			}
			panel.map = null;
			panel.host = null;
			mapOverlay = null;
		}
		super.onDestroy();
	}

	@Override
	public final void onLowMemory() {
		super.onLowMemory();
		// Acts only when the map panel and its map view exist.
		if (mapOverlay != null) {
			final org.maplibre.android.maps.D_2 mapView = mapOverlay.mapView;
			if (mapView != null) {
				mapView.b();
			}
		}
	}

	@Override
	public final void onPause() {
		// With the full UI off only super runs.
		if (!fullUiEnabled) {
			super.onPause();
			return;
		}
		// Pairs with resumeFullUi: the battery receiver, media session, map updates, status poll
		// and the four broadcast receivers are released here.
		if (batteryReceiver != null && batteryReceiver.registered) {
			try {
				batteryReceiver.context.unregisterReceiver(batteryReceiver.receiver);
			} catch (Throwable ignored) {
			}
			batteryReceiver.registered = false;
		}
		if (mediaSessionActive) {
			// Clearing mediaSessionActive makes the next initMediaSession do the full setup again.
			mediaSessionActive = false;
			NowPlayingController.displayHolder = null;
			synchronized (NowPlayingController.lock) {
				final MediaController controller = NowPlayingController.activeController;
				if (controller != null) {
					try {
						controller.unregisterCallback(NowPlayingController.controllerCallback);
					} catch (Throwable ignored) {
					}
					NowPlayingController.activeController = null;
				}
			}
		}
		if (mapOverlay != null) {
			mapOverlay.handler.removeCallbacks(mapOverlay.updateRunnable);
			final org.maplibre.android.maps.D_2 mapView = mapOverlay.mapView;
			if (mapView != null) {
				// The map's MapRenderer is paused while in the background; resumeFullUi resumes
				// it.
				final MapRenderer renderer = mapView.O;
				if (renderer != null) {
					renderer.onPause();
				}
			}
		}
		uiHandler.removeCallbacks(statusPollRunnable);
		// unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered,
		// so each call is guarded on its own.
		try { unregisterReceiver(dvrReceiver); } catch (Exception ignored) {}
		try { unregisterReceiver(screencastReceiver); } catch (Exception ignored) {}
		try { unregisterReceiver(voskReceiver); } catch (Exception ignored) {}
		try { unregisterReceiver(keyReceiver); } catch (Exception ignored) {}
		super.onPause();
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 100 is the request code requestScreencastPermission uses for RECORD_AUDIO.
		if (requestCode == 100) {
			// Use the persisted wheel address after a permission grant.
			if (hasLocationPermission() && wheelController.isBluetoothOn()) {
				reconnectWheel(true);
			} else {
				hideMessage();
			}
			if (settings != null && settings.screencastEnabled && !ScreencastService.RUNNING.get()) {
				// A refused RECORD_AUDIO switches the setting off and saves it, so it is not asked again.
				if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					settings.screencastEnabled = false;
					settings.saveScreencast();
				}
				// syncScreencast then either goes on to capture consent or, with the setting now
				// off, clears the screencast state.
				syncScreencast();
			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Before the full UI exists only super runs.
		if (!fullUiEnabled) {
			return;
		}
		resumeFullUi();
	}

	/**
	 * The full UI's part of onResume. Kind 6 of app.base64url.MultiTaskRunnable also runs it when it
	 * builds the full UI in an activity that is already resumed.
	 */
	public final void resumeFullUi() {
		final IntentFilter dvrFilter = new IntentFilter("com.monoeye.app.DVR_STATUS");
		final IntentFilter screencastFilter = new IntentFilter("com.monoeye.app.SCREENCAST_STATUS");
		final IntentFilter voskFilter = new IntentFilter("com.monoeye.app.VOSK_ASR_STATUS");
		final IntentFilter keyFilter = new IntentFilter("com.vidoar.KeyPressed");
		// SYSTEM_HIGH_PRIORITY only affects ordering when the key broadcast is sent as an ordered
		// broadcast.
		keyFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		final int sdk = Build.VERSION.SDK_INT;
		// From Android 13 on, registration goes through CompatHelper; older versions use the plain
		// registerReceiver.
		if (sdk >= Build.VERSION_CODES.TIRAMISU) {
			CompatHelper.registerDvrReceiver(this, dvrReceiver, dvrFilter);
			CompatHelper.registerScreencastReceiver(this, screencastReceiver, screencastFilter);
			CompatHelper.registerVoskReceiver(this, voskReceiver, voskFilter);
			CompatHelper.registerKeyReceiver(this, keyReceiver, keyFilter);
		} else {
			registerReceiver(dvrReceiver, dvrFilter);
			registerReceiver(screencastReceiver, screencastFilter);
			registerReceiver(voskReceiver, voskFilter);
			registerReceiver(keyReceiver, keyFilter);
		}
		StockLauncherKeepAlive.INSTANCE.ensureKeepAlive(this);
		if (settings != null) {
			settings.loadDisplayPrefs();
		}
		// Restore DVR/screencast visual state when the camera returns to foreground.
		final boolean dvrOn = DvrRecordService.recording;
		if (hudView != null) hudView.setRecording(dvrOn);
		updateCpuHud();
		setScreencastState(ScreencastService.streaming);
		syncScreencast();
		// Forces a reconnect attempt on each resume, still subject to permissions, a saved address
		// and the 20 s connecting guard.
		reconnectWheel(true);
		// Remove-then-post keeps one status poll pending, first run 5 s after resume.
		uiHandler.removeCallbacks(statusPollRunnable);
		uiHandler.postDelayed(statusPollRunnable, 5000);
		// For an active map panel the renderer resumes and one update tick is queued at once.
		if (mapOverlay != null && mapOverlay.isActive()) {
			final org.maplibre.android.maps.D_2 mapView = mapOverlay.mapView;
			if (mapView != null) {
				final MapRenderer renderer = mapView.O;
				if (renderer != null) {
					renderer.onResume();
				}
			}
			final Handler panelHandler = mapOverlay.handler;
			final MapPipTask tick = mapOverlay.updateRunnable;
			panelHandler.removeCallbacks(tick);
			panelHandler.post(tick);
		}
		// ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the last battery intent;
		// passing it to onBatteryIntent gives a value before the next broadcast.
		if (batteryReceiver != null && !batteryReceiver.registered) {
			final IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			final IntentReceiver receiver = batteryReceiver.receiver;
			final Context context = batteryReceiver.context;
			final Intent sticky;
			if (sdk >= Build.VERSION_CODES.TIRAMISU) {
				sticky = CompatHelper.registerBatteryReceiver(context, receiver, batteryFilter);
			} else {
				sticky = context.registerReceiver(receiver, batteryFilter);
			}
			batteryReceiver.registered = true;
			if (sticky != null) {
				batteryReceiver.onBatteryIntent(sticky);
			}
		}
		// initMediaSession redoes the full setup here because onPause cleared mediaSessionActive.
		initMediaSession();
		warmUpTonePlayer();
		StartupPermissions.request(this);
		// The open list screen is redrawn so its rows show settings and permissions that may have
		// changed while paused.
		if (currentScreen == ScreenMode.SETTINGS) updateSettingsMenu();
		else if (currentScreen == ScreenMode.MUSIC) updateMusicMenu();
		else if (currentScreen == ScreenMode.MUSIC_CONTROL) updateMusicHud();
		else if (currentScreen == ScreenMode.WHEEL) updateWheelMenu();
		else if (currentScreen == ScreenMode.MAPS) updateMapsList();
	}

	@Override
	public final void onStart() {
		super.onStart();
		if (!fullUiEnabled) {
			return;
		}
		// Acts only with the full UI on and an active map panel with a map view.
		if (mapOverlay != null && mapOverlay.isActive()) {
			final org.maplibre.android.maps.D_2 mapView = mapOverlay.mapView;
			if (mapView != null) {
				mapView.c();
			}
		}
	}

	@Override
	public final void onStop() {
		if (!fullUiEnabled) {
			super.onStop();
			return;
		}
		if (mapOverlay != null && mapOverlay.isActive()) {
			final org.maplibre.android.maps.D_2 mapView = mapOverlay.mapView;
			if (mapView != null) {
				mapView.d();
			}
		}
		super.onStop();
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus is set now and again on a later uiHandler turn, after any earlier pending post is
		// removed.
		if (hasFocus && isExitDialogShowing()) {
			focusExitDialogButton();
			uiHandler.removeCallbacks(focusExitButtonRunnable);
			uiHandler.post(focusExitButtonRunnable);
		}
	}

	/**
	 * Music control keys. BACK returns to the camera. UP first enters the beepActive state, where
	 * only CENTER/ENTER acts and launches the player app, and a second UP leaves to the camera;
	 * DOWN returns from that state to the control row.
	 */
	public final void handleMusicKey(final int code) {
		if (code == KeyEvent.KEYCODE_BACK) {
			showCameraMode();
			return;
		}
		if (code == KeyEvent.KEYCODE_DPAD_UP) {
			if (beepActive) {
				showCameraMode();
			} else {
				beepActive = true;
				hideMessage();
				updateMusicHud();
			}
			return;
		}
		if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (beepActive) {
				beepActive = false;
				NowPlayingController.isYandexRunning(this);
				hideMessage();
				updateMusicHud();
			}
			return;
		}
		if (beepActive) {
			if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
				NowPlayingController.launchYandexMusic(this);
				hideMessage();
			}
			return;
		}
		// The player check is read once for LEFT/RIGHT; CENTER checks again.
		final boolean ymActive = NowPlayingController.isYandexRunning(this);
		if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
			// DPAD_LEFT/RIGHT moves through buttons only while the player is active.
			if (ymActive) {
				musicControlIndex = Math.max(0, musicControlIndex - 1);
				updateMusicHud();
			}
		} else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if (ymActive) {
				// The index is clamped to 0..3: previous, play/pause, next and like.
				musicControlIndex = Math.min(3, musicControlIndex + 1);
				updateMusicHud();
			}
		} else if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
			if (!NowPlayingController.isYandexRunning(this)) {
				NowPlayingController.launchYandexMusic(this);
				hideMessage();
				updateMusicHud();
			} else {
				if (musicControlIndex == 0) {
					final MediaController c = NowPlayingController.getActiveController();
					if (c != null) {
						try {
							c.getTransportControls().skipToPrevious();
						} catch (final Throwable t) {
							Log.w("NowPlaying", "skipPrevious failed", t);
						}
					}
					hideMessage();
				} else if (musicControlIndex == 1) {
					// Toggles play/pause from the controller's real playback state.
					final MediaController c = NowPlayingController.getActiveController();
					if (c == null) {
						NowPlayingController.launchYandexMusic(this);
					} else {
						try {
							final PlaybackState st = c.getPlaybackState();
							// A null playback state counts as STATE_NONE, which takes the play
							// path.
							final int aState = st != null ? st.getState() : PlaybackState.STATE_NONE;
							// Playing, buffering and connecting pause; any other state plays
							// unless the session is neither paused nor has a track. hasTrack is
							// cleared only when the cached title is empty, there is no cached art
							// and the metadata has no display title or title, so STATE_STOPPED
							// with all three missing launches the player app instead.
							if (aState != PlaybackState.STATE_PLAYING
									&& aState != PlaybackState.STATE_BUFFERING
									&& aState != PlaybackState.STATE_CONNECTING) {
								final boolean isPaused = aState == PlaybackState.STATE_PAUSED;
								boolean hasTrack = true;
								if (TextUtils.isEmpty(NowPlayingController.currentTitle) && NowPlayingController.currentArt == null) {
									boolean hasTitle;
									try {
										final MediaMetadata metadata = c.getMetadata();
										if (metadata != null) {
											hasTitle = !TextUtils.isEmpty(NowPlayingController.firstNonBlank(
													metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE),
													metadata.getString(MediaMetadata.METADATA_KEY_TITLE)));
										} else {
											hasTitle = false;
										}
									} catch (final Throwable t) {
										hasTitle = false;
									}
									if (!hasTitle) {
										hasTrack = false;
									}
								}
								if (!isPaused && !hasTrack) {
									NowPlayingController.launchYandexMusic(this);
								} else {
									c.getTransportControls().play();
								}
							} else {
								c.getTransportControls().pause();
							}
						} catch (final Throwable t) {
							Log.w("NowPlaying", "playPause failed", t);
							NowPlayingController.launchYandexMusic(this);
						}
					}
					hideMessage();
				} else if (musicControlIndex == 2) {
					final MediaController cn = NowPlayingController.getActiveController();
					if (cn != null) {
						try {
							cn.getTransportControls().skipToNext();
						} catch (final Throwable t) {
							Log.w("NowPlaying", "skipNext failed", t);
						}
					}
					hideMessage();
				} else {
					final MediaController cur = NowPlayingController.getActiveController();
					if (cur != null) {
						// Like tries the session's custom like action first, then the notification
						// path; either success posts ActionRunnable(2) after 450 ms, and otherwise
						// the available custom actions are logged.
						NowPlayingController.isLikedState(cur, cur.getMetadata());
						try {
							final PlaybackState.CustomAction a =
									NowPlayingController.findLikeAction(cur.getPlaybackState());
							if (a != null && a.getAction() != null) {
								cur.getTransportControls()
										.sendCustomAction(a.getAction(), null);
								NowPlayingController.mainHandler.postDelayed(new ActionRunnable(2), 450);
							} else if (NowPlayingController.likeViaNotification() != null) {
								NowPlayingController.mainHandler.postDelayed(new ActionRunnable(2), 450);
							} else {
								NowPlayingController.logCustomActions(cur.getPlaybackState());
							}
						} catch (final Throwable t) {
							Log.w("NowPlaying", "likeCurrentTrack failed", t);
						}
					}
					hideMessage();
				}
				// The HUD is redrawn after every CENTER on a running player.
				updateMusicHud();
			}
		}
	}

	// Bluetooth scan/connect permissions on Android 12+, fine location before that.
	public final boolean hasLocationPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
					== PackageManager.PERMISSION_GRANTED
					&& checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
					== PackageManager.PERMISSION_GRANTED;
		}
		return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}

	public final boolean isExitDialogShowing() {
		return exitDialog != null && exitDialog.isShowing();
	}

	/**
	 * Opens this app's system details page, where the microphone permission can be changed; a
	 * failure to start it is only logged.
	 */
	public final void openMicSettings() {
		hideMessage();
		try {
			final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			i.setData(Uri.fromParts("package", getPackageName(), null));
			startActivity(i);
		} catch (final Exception e) {
			Log.w("MonoEYE", "openMicPermissionSettings failed", e);
		}
	}

	/**
	 * Switches to RADIAL: the list hides, the radial view becomes visible and re-selects its
	 * current index, and after any running animation is cancelled a 180 ms animation brings alpha
	 * to 1 and translationX to 0.
	 */
	public final void showRadialMenu() {
		currentScreen = ScreenMode.RADIAL;
		if (listMenu != null) {
			listMenu.hide();
		}
		if (radialMenu != null) {
			radialMenu.setVisibility(View.VISIBLE);
			radialMenu.select(radialMenu.selectedIndex);
			radialMenu.animate().cancel();
			radialMenu.animate().alpha(1f).translationX(0f).setDuration(180).start();
		}
		hideMessage();
	}

	/**
	 * An expanded panel in any mode, or any active panel, hides the message; other states change
	 * nothing.
	 */
	public final void refreshMapState() {
		if (mapOverlay == null) {
			return;
		}
		if (mapOverlay.state == SheetState.EXPANDED
				&& mapOverlay.mode == PanelMode.PANNING) {
			hideMessage();
		} else if (mapOverlay.state == SheetState.EXPANDED
				&& mapOverlay.mode == PanelMode.MAP) {
			hideMessage();
		} else if (mapOverlay.state == SheetState.EXPANDED
				&& mapOverlay.mode == PanelMode.CONTROLS) {
			hideMessage();
		} else if (mapOverlay.isActive()) {
			hideMessage();
		}
	}

	/**
	 * Rebuilds the maps list: a heading row opens each run of regions sharing a section, then one
	 * row per region with a marker, name and size. The marker is [✓] for a selected complete
	 * region, [↓] for a selected incomplete one and [ ] otherwise.
	 */
	public final void updateMapsList() {
		final ArrayList<String> labels = new ArrayList<>();
		String section = null;
		for (final MapRegion r : mapList) {
			// Map sections are visual headings only; they are not selectable catalog entries.
			if (!r.section.equals(section)) {
				section = r.section;
				labels.add("— " + section + " —");
			}
			final boolean active =
					settings.selectedMapRegions.contains(r.id);
			final boolean complete = mapDownloader.isComplete(r);
			final String marker = active
					? (complete ? "[✓] " : "[↓] ")
					: "[ ] ";
			final String size;
			// Sizes use binary units: 1,610,612,736 bytes shows 1.5 GB; below 1 GiB the MB value
			// is rounded and at least 1, so 300,000 bytes shows 1 MB. A size of zero or less shows
			// nothing.
			if (r.sizeBytes <= 0L) {
				size = "";
			} else if (r.sizeBytes >= 1073741824L) {
				size = String.format(Locale.US, "%.1f GB",
						Double.valueOf(r.sizeBytes / 1.073741824E09));
			} else {
				size = Math.max(1, Math.round(r.sizeBytes / 1.048576E06F)) + " MB";
			}
			labels.add(marker + r.name + (size.isEmpty() ? "" : " · " + size));
		}
		// An empty catalog shows one placeholder row: the status text, or a fixed empty-list text.
		if (mapList.isEmpty()) {
			labels.add(mapStatusText.isEmpty() ? "Нет доступных карт" : mapStatusText);
		}
		listMenu.setTitle(mapStatusText.isEmpty()
				? "Оффлайн-карты" : ("Оффлайн-карты · " + mapStatusText));
		// Map the cursor over selectable rows to a list row, skipping headings.
		int selected = 0;
		// With sections X (A, B) and Y (C) the rows are [X, A, B, Y, C]; mapCursor 2 skips both
		// headings and selects list row 4, region C.
		for (int i = 0, r = 0; i < labels.size() && r <= mapCursor; i++) {
			if (!labels.get(i).startsWith("— ")) {
				if (r == mapCursor) {
					selected = i;
					break;
				}
				r++;
			}
		}
		listMenu.setItems(labels, selected);
	}

	/**
	 * Rows follow the musicCursor cases; the first row shows a loading text while an install is
	 * running.
	 */
	public final void updateMusicMenu() {
		final ArrayList<String> labels = new ArrayList<>();
		labels.add(RuStoreInstaller.installing.get()
				? "Я.Музыка: загрузка…"
				: (RuStoreInstaller.isInstalled(this) ? "Я.Музыка" : "Скачать Я.Музыку"));
		labels.add(NowPlayingController.isListenerEnabled(this) ? "Доступ к треку: On" : "Доступ к треку…");
		labels.add("Показ на HUD: " + (settings.nowPlayingHudEnabled ? "On" : "Off"));
		final String cursor;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			cursor = YandexMusicCursorService.isEnabled(this) ? "On" : "Настроить…";
		} else {
			cursor = "нужен Android 9+";
		}
		labels.add("Курсор Я.Музыки: " + cursor);
		listMenu.setTitle("Музыка");
		listMenu.setItems(labels, musicCursor);
	}

	public final void updateSettingsMenu() {
		final ArrayList<String> labels = new ArrayList<>();
		if (settingsScreen == LayoutStyle.ROOT) {
			labels.add("DVR: " + settings.dvrMode.label);
			// Screencast reads On while the setting is on or the service is streaming.
			labels.add("Screencast: "
					+ ((settings.screencastEnabled || ScreencastService.streaming)
					? "On" : "Off"));
			labels.add("CPU: " + (settings.cpuHudEnabled ? "On" : "Off"));
			labels.add("Stacks ›");
			labels.add("Bars ›");
			String beepLabel = "Beep PWM: "
					+ (settings.beepPwmPercent <= 0
							? "Off" : (settings.beepPwmPercent + "%"));
			labels.add(beepLabel);
			String pwmVolLabel = "PWM vol: " + settings.beepPwmVolumePercent + "%";
			labels.add(pwmVolLabel);
			String beepSpeedLabel = "Beep Speed: ";
			if (settings.beepSpeedPercent <= 0) {
				beepSpeedLabel += "Off";
			} else {
				// Active speed is shown as a percentage plus the current km/h threshold.
				float speed = settings.scaleValueFor(TelemetryField.WHEEL_SPEED);
				if (!(speed > 0f)) {
					speed = settings.scaleValueFor(TelemetryField.GPS_SPEED);
					if (!(speed > 0f)) {
						speed = 100f;
					}
				}
				final int threshold = Math.round(
						speed * settings.beepSpeedPercent / 100f);
				beepSpeedLabel += settings.beepSpeedPercent + "% (" + threshold + " km/h)";
			}
			labels.add(beepSpeedLabel);
			listMenu.setTitle("Настройки");
		} else if (settingsScreen == LayoutStyle.STACKS) {
			final StackSlot stack = settings.stackSlots[stackIndex];
			labels.add("Stacks: " + (settings.digitsEnabled ? "On" : "Off"));
			// The slot number is shown 1-based.
			labels.add("Stack: " + (stackIndex + 1));
			labels.add("Shows: " + stack.metric.label);
			labels.add("Text color: " + OverlaySettings.PALETTE_NAMES[stack.textColor]);
			labels.add("Outline color: " + OverlaySettings.PALETTE_NAMES[stack.outlineColor]);
			labels.add("Outline size: " + stack.outlineWidth);
			labels.add("Width: " + stack.width + "%");
			labels.add("Height: " + stack.height + "%");
			listMenu.setTitle("Stacks");
		} else {
			final MetricSlot m = settings.scaleConfigs[barIndex];
			final TelemetryField shownField = (TelemetryField) m.metric;
			// An EMPTY bar reads Off under Shows and a dash beside the bar position and under Max.
			final String shows =
					shownField == TelemetryField.EMPTY ? "Off" : shownField.label;
			labels.add("Bars: " + (settings.scalesEnabled ? "On" : "Off"));
			labels.add("Opacity: " + settings.scaleOpacityPercent + "%");
			labels.add("Thick H: " + settings.barHThicknessPercent + "%");
			labels.add("Thick V: " + settings.barVThicknessPercent + "%");
			final TelemetryField barField = (TelemetryField) m.metric;
			labels.add("Bar: " + ((OverlayPosition) m.payload).label + " · "
					+ (barField == TelemetryField.EMPTY
							? "—" : barField.shortLabel));
			labels.add("Shows: " + shows);
			final TelemetryField maxField = (TelemetryField) m.metric;
			String maxText = "—";
			if (maxField != TelemetryField.EMPTY) {
				final int max = m.count;
				// The unit starts as %, which BATTERY and PWM keep; VOLTAGE with a max of 84 shows
				// 84 V, and any field not listed shows the bare number.
				String unit = "%";
				if (maxField != null) {
					switch (maxField) {
						case WHEEL_SPEED:
						case GPS_SPEED:
							unit = "km/h";
							break;
						case BATTERY:
						case PWM:
							break;
						case VOLTAGE:
							unit = "V";
							break;
						case CURRENT:
							unit = "A";
							break;
						case POWER:
							unit = "W";
							break;
						case MOS_TEMP:
						case MOTOR_TEMP:
							unit = "°C";
							break;
						case PITCH:
						case ROLL:
							unit = "°";
							break;
						case TRIP:
							unit = "km";
							break;
						default:
							unit = "";
							break;
					}
				} else {
					unit = "";
				}
				maxText = unit.isEmpty() ? String.valueOf(max) : max + " " + unit;
			}
			labels.add("Max: " + maxText);
			labels.add("Color: " + OverlaySettings.PALETTE_NAMES[m.index]);
			listMenu.setTitle("Bars");
		}
		listMenu.setItems(labels, settingsCursor);
	}

	/**
	 * Rows follow the wheelCursor cases: Rescan, Disconnect, then a two-line row per scanned wheel
	 * with its address and RSSI. The saved wheel gets a * and, once its model is known, the model
	 * label in brackets.
	 */
	public final void updateWheelMenu() {
		final ArrayList<String> labels = new ArrayList<>();
		labels.add("Rescan");
		labels.add("Disconnect");
		for (int i = 0; i < wheelList.size(); i++) {
			final ConnectTarget target = wheelList.get(i);
			final String selected = target.address.equals(settings.wheelAddress)
					? " *" : "";
			final String type = target.address.equals(settings.wheelAddress)
					&& settings.wheelType != WheelModel.UNKNOWN
					? " [" + settings.wheelType.label + "]" : "";
			labels.add(target.name + "\n" + target.address + " RSSI " + target.rssi + selected + type);
		}
		listMenu.setTitle("Колесо");
		listMenu.setItems(labels, wheelCursor);
	}
}
