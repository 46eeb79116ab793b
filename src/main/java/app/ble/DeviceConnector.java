/*
 * Manages one Bluetooth LE wheel connection from scan to teardown, and turns decoded readings into
 * telemetry and alarm beeps. startScan clears earlier results, starts the platform scanner and
 * posts a 15 s timeout task. connect stops scanning, tears down any earlier session and opens a
 * GATT link whose events go to gattCallback. Once a session and model are set, sendInitCommand
 * sends the model's first command or starts a 25 ms polling Timer, once per connection.
 * updateTelemetry copies scaled values from the shared AppConfig into TelemetryState, and
 * disconnect resets that shared state and the static decoder singletons.
 */
package app.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import app.util.ValueHolder;
import app.async.TaskRunnable;
import app.base64url.FrameReceiver;
import app.base64url.MultiTaskRunnable;
import app.compat.CompatHelper;
import app.config.AppConfig;
import app.config.Mode;

import com.garvitro.monoeye.AlarmTonePlayer;
import com.garvitro.monoeye.MainActivity;
import com.garvitro.monoeye.OverlaySettings;
import com.garvitro.monoeye.TelemetryField;
import com.garvitro.monoeye.TelemetryState;
import com.garvitro.monoeye.licence.LicenceManager;

import valsaro.protocol.ValsaroPollTask;
import valsaro.protocol.InMotionV2Decoder;
import valsaro.protocol.InMotionDecoder;
import valsaro.protocol.KingSongProtocol;
import valsaro.protocol.ValsaroDecoder;
import valsaro.protocol.PollTask;
import valsaro.protocol.GotwayDecoder;
import valsaro.protocol.ValsaroZDecoder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Timer;

public final class DeviceConnector {

    public final Context appContext;
    public final TelemetryState telemetry;
    public final WheelListener listener;
    public final BluetoothAdapter bluetoothAdapter;
    /**
     * Bound to the main looper, so the scan timeout and the delayed init follow-ups posted here
     * run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A LinkedHashMap keeps insertion order, so a list copied from its values lists entries in the
     * order they were put in; startScan clears it each time.
     */
    public final LinkedHashMap<String, ConnectTarget> scanResults = new LinkedHashMap<>();
    /**
     * Holds the write queue and the cached GATT characteristics; disconnect clears them but keeps
     * the object itself.
     */
    public final BleGattManager sessionState = new BleGattManager();

    public BluetoothLeScanner bluetoothLeScanner;
    public BluetoothGatt gatt;
    public FrameReceiver wheelSession;
    /**
     * Starts true; connect sets it false just before connectGatt, and disconnect sets it true
     * before anything else.
     */
    public boolean disconnected = true;
    public boolean connecting;
    public boolean scanning;
    /**
     * Makes sendInitCommand act once per connection; only disconnect resets it.
     */
    public boolean initSent;
    public WheelModel model = WheelModel.UNKNOWN;
    public String deviceName = "";
    public String filterText;

    public final BleScanCallback scanCallback = new BleScanCallback(this);

    public final WheelGattCallback gattCallback = new WheelGattCallback(this);

    /**
     * Besides storing its arguments, the constructor sets the static FrameReceiver.appContext and
     * replaces both holders on the AppConfig singleton, so building a second connector redirects
     * those holders to the new one.
     */
    public DeviceConnector(Context context, TelemetryState telemetry, WheelListener listener) {
        this.appContext = context.getApplicationContext();
        this.telemetry = telemetry;
        this.listener = listener;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter stays null when no BluetoothManager is available; isBluetoothOn checks
        // for this.
        bluetoothAdapter = manager != null ? manager.getAdapter() : null;

        // Share the application context with the frame receiver and register the holders with the config.
        FrameReceiver.appContext = appContext != null ? appContext.getApplicationContext() : null;
        AppConfig cfg = AppConfig.instance;
        cfg.primaryHolder = new DeviceHolder(this);
        cfg.secondaryHolder = new DeviceHolder(this);
    }

    public boolean isBluetoothOn() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public boolean isLicensed() {
        return LicenceManager.get().isMonoEyePermitted(appContext);
    }

    /**
     * Returns silently when Bluetooth is off; a failed licence check also stops any running scan
     * first.
     */
    public void startScan(String filter) {
        if (!isLicensed()) {
            stopScan();
            return;
        }
        if (!isBluetoothOn()) {
            return;
        }
        // Stopping first keeps scanCallback from being registered twice on the scanner.
        stopScan();
        // A null filter is stored as an empty string, so later reads never see null.
        filterText = filter == null ? "" : filter;
        connecting = false;
        scanResults.clear();
        // The copy is taken after the clear, so the activity always receives an empty list here.
        ArrayList<ConnectTarget> results = new ArrayList<>(scanResults.values());
        // Hand the (now empty) result list to the activity on the UI thread.
        Activity activity = (MainActivity) listener;
        // The listener is cast to MainActivity, so any other WheelListener throws
        // ClassCastException here.
        activity.runOnUiThread(new TaskRunnable(activity, results, 11, false));

        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        // With no scanner, scanning stays false and no timeout is posted.
        if (bluetoothLeScanner == null) {
            return;
        }
        scanning = true;
        bluetoothLeScanner.startScan(scanCallback);
        // Posted 15 s after the scan starts under the scan callback's token; an earlier scan's
        // timeout is removed first, so it cannot stop this scan early.
        handler.removeCallbacksAndMessages(scanCallback);
        // At that uptime the GattTask built with argument 1 runs on the main thread.
        handler.postAtTime(new GattTask(this, 1), scanCallback, SystemClock.uptimeMillis() + 15_000);
    }

    /**
     * The platform stopScan is called only while this connector has a scan running; calling this
     * again just leaves the flag false.
     */
    public void stopScan() {
        if (bluetoothLeScanner != null && scanning) {
            bluetoothLeScanner.stopScan(scanCallback);
        }
        scanning = false;
    }

    /**
     * Steps run in a fixed order: disconnect sets disconnected to true and connecting to false, so
     * both flags must be set after it or the new attempt would look idle.
     */
    public void connect(ConnectTarget target) {
        if (!isLicensed()) {
            disconnect();
            return;
        }
        BluetoothDevice device = target.device;
        stopScan();
        disconnect();
        disconnected = false;
        connecting = true;
        deviceName = target.name;

        // autoConnect false asks for a direct connection attempt, and TRANSPORT_LE forces the LE
        // transport on dual-mode devices.
        gatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    public void disconnect() {
        disconnected = true;
        // Drop queued writes and the cached GATT references.
        sessionState.mainHandler.removeCallbacksAndMessages(null);
        sessionState.writeQueue.clear();
        sessionState.writeInProgress = false;
        sessionState.gatt = null;
        sessionState.writeCharacteristic = null;
        sessionState.notifyCharacteristic = null;
        wheelSession = null;
        model = WheelModel.UNKNOWN;
        connecting = false;
        initSent = false;
        if (gatt != null) {
            // The field is cleared first, so the callback of this disconnect finds a stale GATT.
            BluetoothGatt closing = gatt;
            gatt = null;
            closing.disconnect();
            closing.close();
        }

        // Reset the readings and any lazily-created protocol singletons and cancel their polling
        // Timers so a fresh connection does not inherit their previous state or keep background work.
        AppConfig.instance.clearReadings();
        // Each class lock is held while the timer is cancelled and the singleton dropped, so code
        // locking the same class sees both happen together.
        synchronized (InMotionDecoder.class) {
            InMotionDecoder inMotion = InMotionDecoder.instance;
            if (inMotion != null) { if (inMotion.timer != null) { inMotion.timer.cancel(); inMotion.timer = null; } }
            InMotionDecoder.instance = null;
        }
        synchronized (InMotionV2Decoder.class) {
            InMotionV2Decoder inMotionV2 = InMotionV2Decoder.instance;
            if (inMotionV2 != null) { if (inMotionV2.timer != null) { inMotionV2.timer.cancel(); inMotionV2.timer = null; } }
            InMotionV2Decoder.instance = null;
        }
        // Errors from reset are swallowed so teardown always reaches its end.
        try { ValsaroDecoder.getInstance().reset(); } catch (Throwable ignore) { }
        try { ValsaroZDecoder.getInstance().reset(); } catch (Throwable ignore) { }
    }

    /**
     * Static entry point that takes the connector explicitly. It does nothing when init was
     * already sent or no session exists.
     */
    public static void sendInitCommand(DeviceConnector connector) {
        if (!connector.isLicensed()) {
            connector.disconnect();
            return;
        }
        if (connector.initSent || connector.wheelSession == null) {
            return;
        }
        // The flag is set before the switch, so models without a case, UNKNOWN among them, send
        // nothing yet still count as initialised.
        connector.initSent = true;
        Handler mainHandler = connector.handler;
        switch (connector.model) {
            case KINGSONG: {
                // The protocol object is created lazily here before the init packet is built.
                if (KingSongProtocol.instance == null) {
                    KingSongProtocol.instance = new KingSongProtocol();
                }
                byte[] init = KingSongProtocol.buildInitPacket();
                init[16] = -101;
                AppConfig.instance.sendCommand(init);
                // A follow-up runnable (argument 0) runs on the main thread 200 ms after the init
                // packet.
                mainHandler.postDelayed(new ActionRunnable(0), 200);
                break;
            }
            case GOTWAY:
            case GOTWAY_VIRTUAL: {
                GotwayDecoder.getInstance().protocolMode = 0;
                // This model's opening command goes through the session write queue, not
                // AppConfig.sendCommand, and GattTask 0 follows 150 ms later.
                connector.sessionState.enqueueWrite("b".getBytes());
                mainHandler.postDelayed(new GattTask(connector, 0), 150);
                break;
            }
            case INMOTION: {
                InMotionDecoder inMotion = InMotionDecoder.getInstance();
                PollTask task = new PollTask(inMotion, 0);
                inMotion.timer = new Timer();
                // The first poll comes after 200 ms, then one every 25 ms (40 per second) on the
                // Timer's own thread until disconnect cancels it.
                inMotion.timer.scheduleAtFixedRate(task, 200, 25);
                break;
            }
            case INMOTION_V2: {
                InMotionV2Decoder inMotionV2 = InMotionV2Decoder.getInstance();
                // The static poll counters are zeroed so each new connection starts polling from
                // index 0.
                InMotionV2Decoder.pollIndex = 0;
                InMotionV2Decoder.pollCount = 0;
                PollTask task = new PollTask(inMotionV2, 1);
                inMotionV2.timer = new Timer();
                inMotionV2.timer.scheduleAtFixedRate(task, 100, 25);
                break;
            }
            case VALSARO: {
                ValsaroDecoder valsaro = ValsaroDecoder.getInstance();
                ValsaroDecoder.lastFrameKind = 0;
                ValsaroDecoder.pendingFrames = 0;
                ValsaroPollTask task = new ValsaroPollTask(valsaro);
                valsaro.timer = new Timer();
                // This Timer starts with no initial delay.
                valsaro.timer.scheduleAtFixedRate(task, 0, 25);
                break;
            }
            case VALSARO_Z: {
                ValsaroZDecoder valsaroZ = ValsaroZDecoder.getInstance();
                ValsaroZDecoder.pollIndex = 0;
                ValsaroZDecoder.pollCount = 0;
                PollTask task = new PollTask(valsaroZ, 2);
                valsaroZ.timer = new Timer();
                valsaroZ.timer.scheduleAtFixedRate(task, 200, 25);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns true only when the licence holds and a session exists; otherwise nothing is changed.
     */
    public boolean setLight(boolean on) {
        if (!isLicensed()) {
            return false;
        }
        if (wheelSession == null) {
            return false;
        }
        // enabled is set for every model; for the three models tested next the "1"/"0" string is
        // also stored, and updateTelemetry parses it.
        Mode.current.enabled = on;
        if (model == WheelModel.GOTWAY || model == WheelModel.GOTWAY_VIRTUAL || model == WheelModel.KINGSONG) {
            Mode.current.value = on ? "1" : "0";
            wheelSession.setLightMode(on ? 1 : 0);
        } else {
            wheelSession.setLightFlag(on);
        }
        // Changing the light also sets the headlight state and marks the override as present.
        telemetry.headlightOn = on;
        AppConfig.instance.lightOverride = on;
        AppConfig.instance.hasLightOverride = true;
        return true;
    }

    /**
     * Raw values mostly arrive in hundredths. For example wheelSpeedRaw -2534 gives a speed of
     * 25.34, since the sign is dropped, and voltageRaw 8412 gives 84.12.
     */
    public static void updateTelemetry(DeviceConnector connector, AppConfig cfg) {
        if (!connector.isLicensed()) {
            connector.disconnect();
            return;
        }
        connector.telemetry.wheelSpeed = Math.abs((float) (cfg.wheelSpeedRaw / 100.0));
        connector.telemetry.voltage = (float) (cfg.voltageRaw / 100.0);
        connector.telemetry.current = (float) (cfg.currentRaw / 100.0);
        connector.telemetry.battery = cfg.batteryPercent;
        // A positive pwmRaw is multiplied by 100, so 0.42 becomes 42. Otherwise the absolute value
        // of pwmAltRaw/100 is used, so 0 with an alternate of 3550 gives 35.5.
        float pwm = (float) (cfg.pwmRaw * 100.0);
        if (pwm <= 0) {
            pwm = Math.abs(cfg.pwmAltRaw / 100.0f);
        }
        connector.telemetry.pwm = Math.abs(pwm);
        // Rounded to the nearest integer: 123456 becomes 1234.56 and then 1235.
        connector.telemetry.powerWatts = (int) Math.round(cfg.powerRaw / 100.0);
        // Integer division truncates, so 4567 becomes 45.
        connector.telemetry.mosTemp = cfg.mosTempRaw / 100;
        // motorTempRaw is used unscaled when non-zero; otherwise the alternate divided by 100 if
        // that is non-zero, otherwise the MOS reading divided by 100.
        connector.telemetry.motorTemp = cfg.motorTempRaw != 0 ? cfg.motorTempRaw :
                (cfg.motorTempAltRaw / 100 != 0 ? cfg.motorTempAltRaw / 100 : cfg.mosTempRaw / 100);
        connector.telemetry.pitch = (float) cfg.pitchRaw;
        connector.telemetry.roll = (float) cfg.rollRaw;
        // tripRaw 12500 becomes 12.5.
        connector.telemetry.tripMeters = cfg.tripRaw / 1000.0f;
        // Once setLight has run, the stored override decides the headlight instead of Mode.current.
        if (cfg.hasLightOverride) {
            connector.telemetry.headlightOn = cfg.lightOverride;
        } else {
            boolean lightOn;
            WheelModel model = connector.model;
            if (model == WheelModel.GOTWAY || model == WheelModel.GOTWAY_VIRTUAL || model == WheelModel.KINGSONG) {
                try {
                    // A null or non-numeric value throws, and the catch falls back to the enabled
                    // flag.
                    lightOn = Integer.parseInt(Mode.current.value) > 0;
                } catch (Throwable e) {
                    lightOn = Mode.current.enabled;
                }
            } else {
                lightOn = Mode.current.enabled;
            }
            connector.telemetry.headlightOn = lightOn;
        }
        connector.telemetry.lastDataTime = System.currentTimeMillis();

        // The activity's own headlightOn copies its telemetry object's headlight state.
        MainActivity activity = (MainActivity) connector.listener;
        activity.headlightOn = activity.telemetry.headlightOn;
        ValueHolder alarmHolder = activity.tonePlayerHolder;
        TelemetryState state = activity.telemetry;
        OverlaySettings settings = activity.settings;
        // Beeps are checked only when fresh data exists and settings are loaded.
        if (state != null && settings != null && state.hasFreshData()) {
            int pwmThreshold = settings.beepPwmPercent;
            int beepMillis = 50;
            boolean alarm = false;
            // PWM alarm: the beep gets longer the further PWM is above the threshold.
            if (pwmThreshold > 0 && state.pwm >= pwmThreshold) {
                // Headroom is at least 1, so a threshold of 100 cannot divide by zero. With
                // threshold 80 and PWM 90: headroom 20, and 10*200/20 gives 100 ms; at PWM 80 the
                // result is 0, clamped up to 40 ms.
                float headroom = Math.max(1.0F, 100.0F - pwmThreshold);
                beepMillis = Math.max(40, Math.min(200, (int) ((state.pwm - pwmThreshold) * 200.0F / headroom)));
                alarm = true;
            }
            // Speed alarm: percentage of the wheel speed limit, else the GPS limit, else 100.
            int speedPercent = settings.beepSpeedPercent;
            if (speedPercent > 0) {
                float limit = settings.scaleValueFor(TelemetryField.WHEEL_SPEED);
                if (!(limit > 0.0F)) {
                    limit = settings.scaleValueFor(TelemetryField.GPS_SPEED);
                    if (!(limit > 0.0F)) {
                        limit = 100.0F;
                    }
                }
                // A limit of 50 with 80 percent gives a threshold of 40. The max keeps a longer
                // PWM beep when both alarms fire.
                float speedThreshold = limit * speedPercent / 100.0F;
                if (Math.abs(state.wheelSpeed) >= speedThreshold) {
                    beepMillis = Math.max(beepMillis, 50);
                    alarm = true;
                }
            }
            if (alarm) {
                long now = SystemClock.elapsedRealtime();
                // Beeps start at most once every 120 ms; the last start time lives in the
                // activity's holder across calls.
                if (now - alarmHolder.lastBeepTime >= 120L) {
                    alarmHolder.lastBeepTime = now;
                    if (alarmHolder.value == null) {
                        // The player is created on the first alarm and reused afterwards.
                        alarmHolder.value = new AlarmTonePlayer(activity);
                    }
                    AlarmTonePlayer player = (AlarmTonePlayer) alarmHolder.value;
                    // The percentage is clamped to 5..100, giving a volume of 0.05 to 1.0.
                    float volume = OverlaySettings.clamp(settings.beepPwmVolumePercent, 5, 100) / 100.0F;
                    // Locking the player serialises this block with other code that locks the same
                    // player.
                    synchronized (player) {
                        int duration = Math.max(40, Math.min(200, beepMillis));
                        // Number of 44.1 kHz samples for the beep, limited by the tone buffer.
                        int sampleCount = Math.min(((short[]) player.toneSamples).length - 2205, duration * 44100 / 1000);
                        // With duration 100 the request is 4410 samples, capped at the buffer
                        // length minus 2205; a non-positive count plays nothing.
                        if (sampleCount > 0) {
                            float gain = Math.max(0.05F, Math.min(1.0F, volume));
                            try {
                                AudioTrack track;
                                // warmUp runs only when the player is not playing or its track is
                                // missing or uninitialised, while prepareAudioTrack runs every
                                // time.
                                if (!player.playing || (track = (AudioTrack) player.audioTrack) == null
                                        || track.getState() != AudioTrack.STATE_INITIALIZED) {
                                    player.warmUp();
                                }
                                player.prepareAudioTrack();
                                if (player.audioManager == null) {
                                    player.audioManager = (AudioManager) ((Context) player.appContext).getSystemService(Context.AUDIO_SERVICE);
                                }
                                AudioManager audioManager = (AudioManager) player.audioManager;
                                if (audioManager != null) {
                                    try {
                                        // From API 26 a focus request is built once and cached on
                                        // the player; older releases use the stream-based call
                                        // with transient may-duck gain. Focus errors are ignored
                                        // so the beep is still written.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            if (player.audioFocusRequest == null) {
                                                CompatHelper.prepareFocusApi();
                                                player.audioFocusRequest = CompatHelper.applyFocusOptions(CompatHelper.applyFocusGain(
                                                        CompatHelper.newFocusRequestBuilder()
                                                                .setAudioAttributes(AlarmTonePlayer.buildAudioAttributes()))).build();
                                            }
                                            CompatHelper.requestAudioFocus(audioManager, (AudioFocusRequest) player.audioFocusRequest);
                                        } else {
                                            audioManager.requestAudioFocus(null, AudioManager.STREAM_NOTIFICATION,
                                                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                                        }
                                    } catch (Throwable ignore) { }
                                }
                                ((AudioTrack) player.audioTrack).setVolume(gain);
                                // play is called only when the track is not already playing.
                                if (((AudioTrack) player.audioTrack).getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                                    ((AudioTrack) player.audioTrack).play();
                                }
                                // Write the beep samples starting at offset 2205 of the tone buffer.
                                int written = ((AudioTrack) player.audioTrack).write((short[]) player.toneSamples, 2205, sampleCount);
                                // A negative count is an AudioTrack error code; the track is
                                // released and warmed up again.
                                if (written < 0) {
                                    Log.w("MonoEYE-Alarm", "AudioTrack.write failed: " + written);
                                    player.stopAndReleaseTrack();
                                    player.playing = false;
                                    player.warmUp();
                                } else {
                                    // The stop task is moved to 250 ms after each write, so
                                    // back-to-back beeps keep the track running until 250 ms after
                                    // the last one.
                                    Handler handler = (Handler) player.handler;
                                    MultiTaskRunnable stopTask = (MultiTaskRunnable) player.stopRunnable;
                                    handler.removeCallbacks(stopTask);
                                    handler.postDelayed(stopTask, 250L);
                                }
                            } catch (Throwable e) {
                                // Any other failure gets the same release and warm-up recovery.
                                Log.w("MonoEYE-Alarm", "alarm play failed", e);
                                player.stopAndReleaseTrack();
                                player.playing = false;
                                player.warmUp();
                            }
                        }
                    }
                }
            }
        }
        // Runs on every licensed call, even when no fresh data was present.
        activity.scheduleInvalidate();
    }
}
