/*
 * Wraps many unrelated deferred tasks in one Runnable: kind picks the branch in run, and target
 * and arg hold the two objects that branch casts to its own types, so a kind that doesn't match
 * its objects fails with ClassCastException when run. Branches cover handing a finished future to
 * a callback, completing a transform's output in the default branch, licence syncing and polling,
 * Bluetooth writes and rescans, camera binding, dialog focus, menu and map list updates, stopping
 * a screen recording, the speech model download and app package installs. Kind 13 reposts itself
 * to keep polling.
 */
package app.async;

import app.licence.ThreadChecks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Trace;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.camera.core.impl.W_2;
import androidx.camera.core.impl.j0_2;
import androidx.camera.core.impl.k0_2;

import com.garvitro.monoeye.ModelDownloadCallback;
import com.garvitro.monoeye.CameraIdFilter;
import com.garvitro.monoeye.CameraProbeActivity;
import com.garvitro.monoeye.InstallStatusReceiver;
import com.garvitro.monoeye.MainActivity;
import com.garvitro.monoeye.MapDownloadManager;
import com.garvitro.monoeye.OverlaySettings;
import com.garvitro.monoeye.ScreencastService;
import com.garvitro.monoeye.ActivityCallbacks;
import com.garvitro.monoeye.RuStoreInstaller;
import com.garvitro.monoeye.ActivityHolder;
import com.garvitro.monoeye.ScoredCandidate;
import com.garvitro.monoeye.ScreenMode;
import com.garvitro.monoeye.StringCallback;
import com.garvitro.monoeye.licence.LicenceDecision;
import com.garvitro.monoeye.licence.LicenceManager;

import app.base64url.CallbackAdapter;
import app.base64url.FrameReceiver;
import app.ble.BleGattManager;
import app.ble.DeviceConnector;
import app.ble.WheelGattCallback;
import app.ble.WheelModel;
import camera.Camera2ConfigConverter;
import app.font.TypefaceListener;
import app.func.ValueConsumer;
import app.future.CancelableFuture;
import app.model.ModelLocator;
import scripting.Completer;
import app.font.AppUpdate;

import menuwidget.MenuPresenter;
import app.widget.PopupShowHelper;
import app.widget.TextTypefaceHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import app.camera.LegacyCameraUseCase;
import app.camera.CameraSelection;

public final class TaskRunnable implements Runnable {

    /**
     * Values 0 to 21 select a branch; any other value falls to the default branch, which treats
     * target as a transform output and arg as its input future.
     */
    public final int     kind;
    public final Object  target;
    public final Object  arg;

    /**
     * The boolean is ignored. This constructor stores target and arg as given.
     */
    public TaskRunnable(Object target, Object arg, int kind, boolean unused) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    /**
     * The argument order differs from the other constructor, with arg first and target last, so
     * callers must match what the chosen branch expects.
     */
    public TaskRunnable(Object arg, int kind, Object target) {
        this.kind = kind;
        this.arg = arg;
        this.target = target;
    }

    @Override
    public String toString() {
        // Only kind 0 has a custom form, naming the callback it will notify.
        return this.kind != 0 ? super.toString() : TaskRunnable.class.getSimpleName() + "," + ((ResultCallback) this.target);
    }

    @Override
    public void run() {
        switch (this.kind) {
            // Must run only after the future is done, since getDone throws otherwise. An
            // ExecutionException is reported by its cause, or by itself when the cause is null,
            // and runtime exceptions such as a cancellation also go to onFailure; onSuccess runs
            // only when nothing was thrown.
            case 0: {  // delivers a finished future to its callback
                ResultCallback callback = (ResultCallback) this.target;
                Object value;
                try {
                    value = Futures.getDone((CancelableFuture) this.arg);
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    if (cause == null) {
                        callback.onFailure(e);
                        return;
                    } else {
                        callback.onFailure(cause);
                        return;
                    }
                } catch (RuntimeException | Error e) {
                    callback.onFailure(e);
                    return;
                }
                callback.onSuccess(value);
                return;
            }
            case 1: {  // licence sync on a background thread
                LicenceManager mgr = (LicenceManager) this.target;
                try {
                    // The finally clears the in-progress flag even when the sync throws, so a
                    // later sync can start.
                    LicenceManager.performSync(mgr, (String) this.arg);
                } finally {
                    mgr.syncInProgress.set(false);
                }
                return;
            }
            case 2: {  // queue a chunk for writing and continue sending
                BleGattManager manager = (BleGattManager) this.target;
                manager.writeQueue.add((byte[]) this.arg);
                // The chunk is queued before sending resumes, so sendNextChunk can see it.
                manager.sendNextChunk();
                return;
            }
            case 3: {  // rescan when the connector is idle
                DeviceConnector connector = ((WheelGattCallback) this.target).connection;
                // A scan starts only when the connector is not disconnected, holds no GATT
                // connection and is neither connecting nor scanning, so a late rescan cannot
                // overlap an attempt already under way.
                if (!connector.disconnected && connector.gatt == null && !connector.connecting
                    && !connector.scanning) {
                    connector.startScan((String) this.arg);
                }
                return;
            }
            case 4: {
                CallbackAdapter adapter = (CallbackAdapter) this.arg;
                TypefaceListener listener = (TypefaceListener) adapter.target;
                // listener is null once the adapter has no listener, and then the typeface is
                // dropped.
                if (listener != null) {
                    listener.onTypeface((Typeface) this.target);
                }
                return;
            }
            // Roles are swapped here: arg is the consumer and target is the value it receives.
            case 5:
                ((ValueConsumer) this.arg).accept(this.target);
                return;
            case 6: {  // launch the installer and report progress
                InstallStatusReceiver receiver = (InstallStatusReceiver) this.target;
                try {
                    // If starting the installer throws, the status is set to a failure message and
                    // the latch is counted down so that a thread waiting on it is released; the
                    // success path does not count it down.
                    receiver.activity.startActivity((Intent) this.arg);
                    AppUpdate.reportStatus(receiver.activity,
                        (StringCallback) receiver.payload,
                        "подтвердите установку");
                } catch (Throwable err) {
                    receiver.statusRef.set("не удалось открыть установщик");
                    receiver.doneLatch.countDown();
                }
                return;
            }
            case 7: {
                Intent view = new Intent(Intent.ACTION_VIEW);
                view.setDataAndType((Uri) this.arg,
                    "application/vnd.android.package-archive");
                // The read grant lets the receiving installer open the content Uri, and the
                // new-task flag starts it in its own task.
                view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ((Activity) this.target).startActivity(view);
                return;
            }
            // Roles as in kind 5: the string in target is delivered to the callback in arg.
            case 8:
                ((StringCallback) this.arg).onResult((String) this.target);
                return;
            case 9: {  // CameraProbeActivity — provider ready
                CameraProbeActivity activity = (CameraProbeActivity) this.target;
                try {
                    androidx.camera.lifecycle.d_2 provider =
                        (androidx.camera.lifecycle.d_2) ((TransformFuture) this.arg).get();
                    activity.cameraProvider = provider;

                    // unbind everything before binding the preview
                    Trace.beginSection(FrameReceiver.traceLabel("CX:unbindAll"));
                    try {
                        // The unbind step must run on the main thread; the trace section is closed
                        // in finally even when the check throws.
                        ThreadChecks.checkMainThread();
                        androidx.camera.lifecycle.d_2.b(provider, 0);
                        provider.c_2.i();
                    } finally {
                        Trace.endSection();
                    }

                    Camera2ConfigConverter config =
                        new Camera2ConfigConverter(5);
                    // A preview use case is built from the config options, and its surface
                    // executor and the preview view's surface provider are set before it is bound.
                    k0_2 builder = new k0_2(j0_2.e(config.options));
                    W_2.E(builder);
                    LegacyCameraUseCase useCase = new LegacyCameraUseCase(builder);
                    useCase.surfaceExecutor = LegacyCameraUseCase.DEFAULT_SURFACE_EXECUTOR;
                    useCase.setSurfaceProvider(activity.previewView.getSurfaceProvider());

                    // select the camera currently chosen in the probe list
                    String targetId =
                        ((ScoredCandidate) activity.cameras.get(activity.cameraIndex)).cameraId;
                    LinkedHashSet filters =
                        new LinkedHashSet<>();
                    filters.add(new CameraIdFilter(targetId));
                    CameraSelection selector = new CameraSelection(filters);

                    activity.cameraProvider.c(activity, selector, useCase);

                    // BOUND is shown only when every step above returned without throwing.
                    CameraProbeActivity.showStatus(activity, "BOUND");
                } catch (Throwable t) {
                    CameraProbeActivity.showStatus(activity, "BIND FAILED "
                        + t.getClass().getSimpleName());
                }
                return;
            }
            case 10: {  // keep focus on the dialog's positive button
                MainActivity activity = (MainActivity) this.target;
                // Nothing happens when the exit dialog is no longer showing or has been replaced,
                // so a late task for an old dialog changes nothing.
                if (activity.isExitDialogShowing()) {
                    AlertDialog dialog = (AlertDialog) this.arg;
                    if (activity.exitDialog == dialog) {
                        View btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        if (btn != null) {
                            btn.setFocusable(true);
                            btn.setFocusableInTouchMode(true);
                            if (!btn.isFocused()) btn.requestFocus();
                            Window win = dialog.getWindow();
                            View decor = (win != null) ? win.getDecorView() : null;
                            // When the dialog window lacks focus, the decor view is focused first
                            // and the button is asked again, because focusing the decor can leave
                            // the button unfocused.
                            if (decor != null && !decor.hasWindowFocus()) {
                                decor.requestFocus();
                                if (!btn.isFocused()) btn.requestFocus();
                            }
                        }
                    }
                }
                return;
            }
            case 11: {
                ArrayList list = (ArrayList) this.arg;
                MainActivity activity = (MainActivity) this.target;
                // The list is stored in every case, but the menu is redrawn only when the wheel
                // screen is current.
                activity.wheelList = list;
                if (activity.currentScreen == ScreenMode.WHEEL) {
                    activity.updateWheelMenu();
                }
                return;
            }
            case 12: {
                OverlaySettings settings =
                    ((MainActivity) this.target).settings;
                WheelModel detected = (WheelModel) this.arg;
                // A null detection is stored as UNKNOWN, so name() below never sees null and the
                // preference always gets a value.
                if (detected == null) detected = WheelModel.UNKNOWN;
                settings.wheelType = detected;
                // apply writes the preference asynchronously, without blocking this thread.
                settings.wheelPrefs.edit().putString("wheelType",
                    settings.wheelType.name()).apply();
                return;
            }
            case 13: {  // re-checks the licence every 5 seconds
                MainActivity wa = (MainActivity) this.target;
                // Polling stops when the activity is finishing, and a permitting decision
                // recreates the activity and also ends the loop, because the task is not reposted
                // on either path.
                if (wa.isFinishing()) return;
                LicenceDecision decision =
                    LicenceManager.get().decision(wa);
                if (decision.permitsMonoEye()) {
                    wa.recreate();
                    return;
                }
                String msg = MainActivity.buildLicenceMessage(decision, null);
                ((TextView) this.arg).setText(msg);
                // Otherwise the message is refreshed and this same instance is reposted, so it
                // runs again after 5,000 ms.
                wa.uiHandler.postDelayed(this, 5_000L);
                return;
            }
            case 14:  // hand the current region list to every waiting holder
                for (ActivityHolder holder : (ArrayList<ActivityHolder>) this.arg) {
                    List regions = ((MapDownloadManager) this.target).regions;
                    // Each holder gets its own copy, so later changes to the manager's list or to
                    // another holder's list do not reach it.
                    ArrayList copy = new ArrayList<>(regions);
                    if (holder.code != 0) {
                        holder.activity.mapList = copy;
                        holder.activity.mapStatusText = "";
                        // The cursor is clamped to the last index: with 3 regions a cursor of 5
                        // becomes 2, and an empty list gives last = -1, raised to 0, so the cursor
                        // becomes at most 0.
                        int last = copy.size() - 1;
                        if (last < 0) last = 0;
                        holder.activity.mapCursor = Math.min(holder.activity.mapCursor, last);
                        if (holder.activity.currentScreen == ScreenMode.MAPS) {
                            holder.activity.updateMapsList();
                        }
                    } else {
                        // Holders with code 0 only store the list and, when a map overlay exists,
                        // reload its style; their cursor and status text are left unchanged.
                        holder.activity.mapList = copy;
                        if (holder.activity.mapOverlay != null) {
                            holder.activity.mapOverlay.loadStyleAsync();
                        }
                    }
                }
                return;
            case 15: {
                ScreencastService service = (ScreencastService) target;
                // The output path is read before recording stops and is null when there is no
                // output file.
                String path = service.outputFile != null
                    ? service.outputFile.getAbsolutePath() : null;
                service.stopRecording();
                // The static streaming and running flags are cleared before the status is sent;
                // stopForeground(true) then removes the notification before the service stops
                // itself.
                ScreencastService.streaming = false;
                ScreencastService.RUNNING.set(false);
                service.sendStatus(path, (String) this.arg, false);
                service.stopForeground(true);
                service.stopSelf();
                return;
            }
            case 16: {  // download, verify and unpack the speech model
                Context context = (Context) this.arg;
                ModelDownloadCallback modelCallback = (ModelDownloadCallback) this.target;
                File mainModel = ModelLocator.findInstalledModel(context);
                // An installed model ends the task at once; otherwise the archive is downloaded to
                // a .part file, checked, unpacked into a temporary directory and renamed into
                // place.
                if (mainModel != null) {
                    modelCallback.onFinished();
                } else {
                    File modelRoot = new File(context.getFilesDir(), "models");
                    // The directory is created only if missing, and a failed mkdirs ends the task
                    // with an error.
                    if (!modelRoot.exists() && !modelRoot.mkdirs()) {
                        modelCallback.onError("не удалось создать каталог модели");
                        return;
                    }
                    File archive = new File(modelRoot,
                        "vosk-model-small-ru-0.22.zip.part");
                    try {
                        ModelLocator.download(archive,
                            "https://models-primary.example/models/vosk-model-small-ru-0.22.zip",
                            modelCallback);
                    } catch (Exception primary) {
                        // Any failure from the primary source deletes the partial file before the
                        // mirror is tried; a second failure deletes it again, reports an error and
                        // returns.
                        archive.delete();
                        try {
                            ModelLocator.download(archive,
                                "https://models-mirror.example/models/vosk-model-small-ru-0.22.zip",
                                modelCallback);
                        } catch (Exception mirror) {
                            archive.delete();
                            modelCallback.onError("не удалось скачать модель");
                            return;
                        }
                    }
                    try {
                        // Archives under 30 MiB, that is 30 * 1024 * 1024 = 31,457,280 bytes, are
                        // rejected as incomplete before the checksum is computed.
                        if (archive.length() < 30L * 1024L * 1024L) {
                            throw new Exception("неполный архив");
                        }
                        String actualDigest = ModelLocator.checksum(archive);
                        // The digest comparison ignores case, so upper- and lower-case hex from
                        // checksum both match.
                        if (!"961d5ff98a17f4aa6de69864d0aa71fa5bac682301d2b5d17a3f24c5c99a46d4".equalsIgnoreCase(actualDigest)) {
                            throw new Exception("контрольная сумма модели не совпала");
                        }
                        File extractRoot = new File(modelRoot, "vosk-model-small-ru-0.22.tmp");
                        // The temporary directory is cleared first so that leftovers from an
                        // earlier attempt cannot mix into this extraction.
                        ModelLocator.deleteRecursively(extractRoot);
                        if (!extractRoot.mkdirs()) {
                            throw new Exception("не удалось распаковать модель");
                        }
                        ModelLocator.unzip(archive, extractRoot);
                        File extractedModel = new File(extractRoot,
                            "vosk-model-small-ru-0.22");
                        // The archive must unpack to a top-level model directory containing
                        // am/final.mdl; otherwise it is rejected as malformed.
                        if (!new File(extractedModel, "am/final.mdl").isFile()) {
                            throw new Exception("архив модели имеет неверную структуру");
                        }
                        File finalModel = new File(modelRoot, "vosk-model-small-ru-0.22");
                        // Any existing model directory is removed so the rename can take its
                        // place, and a failed rename is reported as an error.
                        ModelLocator.deleteRecursively(finalModel);
                        if (!extractedModel.renameTo(finalModel)) {
                            throw new Exception("не удалось сохранить модель");
                        }
                        ModelLocator.deleteRecursively(extractRoot);
                        archive.delete();
                        modelCallback.onFinished();
                    } catch (Exception failure) {
                        // Every failure after the download deletes the archive and reports the
                        // exception's message, or a generic one when the message is null.
                        archive.delete();
                        modelCallback.onError(failure.getMessage() == null
                                                  ? "ошибка модели"
                                                  : failure.getMessage());
                    }
                }
                return;
            }
            case 17: {  // background install pipeline
                ActivityCallbacks callbacks = (ActivityCallbacks) this.target;
                MainActivity activity = (MainActivity) this.arg;
                // downloaded stays null until the download returns, so the cleanup below deletes a
                // file only when one was fetched.
                File downloaded = null;
                try {
                    RuStoreInstaller.postMessage(activity, callbacks, "Я.Музыка: запрос RuStore…");
                    downloaded = RuStoreInstaller.downloadApk(activity,
                        RuStoreInstaller.resolveApkUrl(), callbacks);
                    RuStoreInstaller.verifyPackage(activity, downloaded);
                    RuStoreInstaller.postMessage(activity, callbacks, "Я.Музыка: установка…");
                    RuStoreInstaller.installApk(activity, downloaded, callbacks);
                    RuStoreInstaller.postMessage(activity, callbacks, "Я.Музыка установлена");
                } catch (Throwable err) {
                    Log.w("YandexMusic", "install failed", err);
                    if (downloaded != null) downloaded.delete();
                    String message = err.getMessage();
                    // A null or empty message is replaced by the exception's class name, so the
                    // status text after the prefix is never blank.
                    if (message == null || message.isEmpty()) {
                        message = err.getClass().getSimpleName();
                    }
                    RuStoreInstaller.postMessage(activity, callbacks,
                        "Я.Музыка: " + message);
                } finally {
                    // The installing flag is cleared and the installed state reported whether the
                    // pipeline succeeded or failed.
                    RuStoreInstaller.installing.set(false);
                    RuStoreInstaller.notifyState(activity, callbacks,
                        RuStoreInstaller.isInstalled(activity));
                }
                return;
            }
            case 18: {  // launch the installer and report progress
                InstallStatusReceiver receiver = (InstallStatusReceiver) this.target;
                // Works like kind 6, but the activity is cast to MainActivity and progress goes
                // through the install callbacks; a failure sets the status and releases the latch.
                try {
                    ((MainActivity) receiver.activity).startActivity((Intent) this.arg);
                    RuStoreInstaller.postMessage((MainActivity) receiver.activity,
                        (ActivityCallbacks) receiver.payload,
                        "Я.Музыка: подтвердите установку");
                } catch (Throwable err) {
                    receiver.statusRef.set("не удалось открыть установщик");
                    receiver.doneLatch.countDown();
                }
                return;
            }
            case 19: {
                // Builds the same intent as kind 7, started from a MainActivity target.
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType((Uri) this.arg,
                    "application/vnd.android.package-archive");
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ((MainActivity) this.target).startActivity(installIntent);
                return;
            }
            case 20: {  // deferred popup show once the view is attached
                MenuPresenter helper = (MenuPresenter) this.target;
                View anchor = helper.containerView;
                // A non-null window token means the anchor is attached; without it nothing is
                // shown.
                if (anchor != null && anchor.getWindowToken() != null) {
                    PopupShowHelper showHelper = (PopupShowHelper) this.arg;
                    // tryShow is tried first; when it fails but the helper has an anchor view, the
                    // popup is shown at offset 0, 0, and either way a shown popup is kept as the
                    // overflow popup.
                    if (showHelper.tryShow()) {
                        helper.overflowPopup = showHelper;
                    } else if (showHelper.anchorView != null) {
                        showHelper.show(0, 0, false, false);
                        helper.overflowPopup = showHelper;
                    }
                }
                // The pending request is cleared whether or not anything was shown, so the
                // presenter no longer holds this task.
                helper.pendingShow = null;
                return;
            }
            case 21: {  // apply a loaded typeface if the view still wants it
                // The helper is held weakly and may have been collected, and applyPending false
                // means the typeface is no longer wanted; in both cases the view is left
                // unchanged.
                TextTypefaceHelper helper = (TextTypefaceHelper) ((WeakReference) this.arg).get();
                if (helper == null || !helper.applyPending) return;
                helper.textView.setTypeface((Typeface) target);
                helper.typeface = (Typeface) target;
                return;
            }
            default:
                try {
                    CompleterFuture output = (TransformFuture) this.target;
                    // Runs as the listener on a transform's input: the input's value goes to the
                    // output's completer, a cancelled input cancels the output without
                    // interrupting, and a failed input passes on its cause.
                    Object value = Futures.getUninterruptibly((CancelableFuture) this.arg);
                    Completer completer = output.completer;
                    if (completer != null) {
                        completer.set(value);
                    }
                } catch (CancellationException e) {
                    ((TransformFuture) this.target).cancel(false);
                } catch (ExecutionException e) {
                    CompleterFuture output = (TransformFuture) this.target;
                    Throwable cause = e.getCause();
                    Completer completer = output.completer;
                    if (completer != null) {
                        completer.setException(cause);
                    }
                } finally {
                    ((TransformFuture) this.target).input = null;
                }
                return;
        }
    }
}
