/*
 * Adapts one object to many callback interfaces. The kind field picks a role and target holds the
 * object that role works on, so each method casts target to the type it needs and throws
 * ClassCastException on an instance built for another role. Constructors set kind and target
 * together; the Context constructor makes target an AtomicFile that readState and writeState load
 * and save as JSON. Camera getters turn TotalCaptureResult keys into CameraX enums, menu methods
 * pass events on to a presenter or popup, and onSurfaceRequested connects a preview layout to a
 * camera surface request on the main thread.
 */
package app.base64url;

import app.async.MainExecutors;
import app.licence.ThreadChecks;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;
import android.util.Rational;

import androidx.camera.core.impl.CameraCaptureResult;
import androidx.camera.core.impl.P_2;
import androidx.camera.core.impl.E0_2;
import androidx.camera.core.impl.h0_2;
import androidx.camera.core.impl.o_2;
import androidx.camera.core.impl.p_2;
import androidx.camera.core.impl.z_2;
import androidx.lifecycle.D_2;
import androidx.lifecycle.G_2;
import androidx.profileinstaller.ProfileInstallReceiver;

import camera.compat.CharacteristicsCompat;
import camera.compat.DeviceCompatApi28;
import camera.compat.DeviceCompatBase;
import camera.compat.HandlerWrapper;
import camera.compat.SessionCompatApi28;

import app.licence.LicenceApi;

import com.garvitro.monoeye.DeferredAction;
import com.garvitro.monoeye.ModelDownloadCallback;
import com.garvitro.monoeye.LicenceClickListener;
import com.garvitro.monoeye.MainActivity;
import com.garvitro.monoeye.StringCallback;
import com.garvitro.monoeye.VoskModelManager;

import camera.Camera2ConfigConverter;
import app.concurrent.TaskDispatcher;
import app.executor.SequentialExecutor;
import app.func.ValueConsumer;
import app.async.ResultCallback;
import listeners.RequestListener;

import menu.SubMenuModel;
import menu.CascadingPopup;
import menu.MenuCallback;
import menu.MenuEntry;
import menu.MenuLevel;
import menu.MenuModel;

import menuwidget.HoverListener;
import menuwidget.MenuPresenter;
import profile.ProfileDiagnostics;

import modelfactory.ModelFactory;
import modelinit.ModelCreationData;
import modelinit.ModelInitializer;

import pool.ConnectionPool;

import preview.PreviewImplementation;
import preview.PreviewLayout;
import preview.PreviewMode;
import preview.SensorArea;
import preview.StreamStateObserver;
import preview.SurfacePreview;
import preview.TexturePreview;

import session.SessionController;
import session.SessionRegistry;
import session.SyncSession;
import session.ZoomHandler;

import surface.SurfaceProviderCallback;
import surface.SurfaceRequestData;

import tasks.SurfaceTask;
import threads.NamedThreadFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class CallbackAdapter implements SurfaceProviderCallback, h0_2, StringCallback, ModelDownloadCallback, ProfileDiagnostics, MenuCallback, HoverListener, ModelFactory, CameraCaptureResult, ResultCallback, ZoomHandler {
    // Selects which of the callback behaviours this instance provides.
    public final int kind;
    /**
     * Set by the constructor and cast by every method that uses it, so its runtime class must
     * match the role. For example, it is an AtomicFile for the Context constructor, a
     * ModelInitializer array for kind 16 and a TotalCaptureResult for kind 21.
     */
    public Object target;

    /**
     * The caller supplies both values and must pass a target whose type matches the methods that
     * will later be called on this instance.
     */
    public CallbackAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 0 stores licence state at files/licence/state.json inside the app's private files
     * directory.
     */
    public CallbackAdapter(Context context) {
        this.kind = 0;
        File file = new File(context.getFilesDir(), "licence");
        // If mkdirs fails, the later openRead or startWrite throws, and the catch blocks in
        // readState and writeState turn that into a default record or false.
        if (!file.exists()) file.mkdirs();
        target = new AtomicFile(new File(file, "state.json"));
    }

    /**
     * Builds the target for kinds that need no outside object. Kind 3 gets a ConnectionPool on the
     * shared dispatcher with minutes as the unit, 7 an insertion-ordered map, 9 an
     * insertion-ordered set and 24 a plain Object. Any other kind leaves target null.
     */
    public CallbackAdapter(int kind) {
        this.kind = kind;
        switch (kind) {
            case 3:
                TimeUnit timeUnit = TimeUnit.MINUTES;
                LicenceApi.checkNotNull("timeUnit", timeUnit);
                this.target = new ConnectionPool(TaskDispatcher.shared, timeUnit);
                return;
            case 7:
                this.target = new LinkedHashMap<>();
                return;
            case 9:
                this.target = new LinkedHashSet<>();
                return;
            case 24:
                this.target = new Object();
                return;
            default:
        }
    }

    /**
     * Kind 16 keeps the array that getViewModel scans; checkNotNull rejects a null array before it
     * is stored.
     */
    public CallbackAdapter(ModelInitializer[] initializers) {
        this.kind = 16;
        LicenceApi.checkNotNull("initializers", initializers);
        target = initializers;
    }

    /**
     * Kind 5 is a cached-style pool with no core threads, no practical upper bound and a 60-second
     * idle timeout. The SynchronousQueue hands each task straight to a thread, so a new one is
     * created when none is idle.
     */
    public CallbackAdapter(NamedThreadFactory threadFactory) {
        this.kind = 5;
        this.target = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue(), threadFactory);
    }

    /**
     * Kind 4 keeps a CopyOnWriteArrayList, so the list can be iterated while entries are added or
     * removed.
     */
    public CallbackAdapter(androidx.activity.c component) {
        this.kind = 4;
        this.target = new CopyOnWriteArrayList();
        new HashMap();
    }

    /**
     * Kind 21 wraps a finished capture result, which getTimestamp, getAeState, getAfState,
     * getAwbState and getCaptureResult read.
     */
    public CallbackAdapter(E0_2 metadata, TotalCaptureResult totalCaptureResult) {
        this.kind = 21;
        this.target = totalCaptureResult;
    }

    /**
     * Kind 27 chooses the session wrapper by API level. From API 28 the platform session is
     * wrapped without the handler; below it, the handler is kept in a HandlerWrapper next to the
     * session.
     */
    public CallbackAdapter(CameraCaptureSession cameraCaptureSession, Handler handler) {
        this.kind = 27;
        if (Build.VERSION.SDK_INT >= 28) {
            this.target = new SessionCompatApi28(cameraCaptureSession, null);
            return;
        }
        this.target = new SessionWrapper(cameraCaptureSession, new HandlerWrapper(handler));
    }

    public CallbackAdapter(SequentialExecutor sequentialExecutor) {
        this.kind = 26;
        this.target = new AtomicInteger(0);
    }

    /**
     * Kind 29 follows the same split as the session constructor. API 28 and up gets
     * DeviceCompatApi28 with a non-null device, and older versions get DeviceCompatBase with the
     * wrapped handler.
     */
    public CallbackAdapter(CameraDevice cameraDevice, Handler handler) {
        this.kind = 29;
        if (Build.VERSION.SDK_INT >= 28) {
            this.target = new DeviceCompatApi28(Objects.requireNonNull(cameraDevice), null);
            return;
        }
        this.target = new DeviceCompatBase(cameraDevice, new HandlerWrapper(handler));
    }

    /**
     * Neither branch does any work. The cast only succeeds for null or a Void result.
     */
    @Override
    public void onSuccess(Object obj) {
        switch (this.kind) {
            case 22:
                Void value = (Void) obj;
                return;
            default:
                Void result = (Void) obj;
                return;
        }
    }

    /**
     * When a submenu reports, close(false) is called on the root of its parent menu. The event
     * then goes on to the presenter's callback, and is dropped when no callback is set.
     */
    @Override
    public void forwardEvent(MenuModel menu, boolean allClosed) {
        if (menu instanceof SubMenuModel) {
            ((SubMenuModel) menu).parentMenu.getRoot().close(false);
        }
        MenuCallback callback = ((MenuPresenter) this.target).callback;
        if (callback != null) {
            callback.forwardEvent(menu, allClosed);
        }
    }

    @Override
    public void onCaptureCompleted(TotalCaptureResult totalCaptureResult) {
    }

    /**
     * Clears the shared downloading flag first, then loads the model using target as the Context.
     */
    @Override
    public void onFinished() {
        VoskModelManager.downloading.set(false);
        VoskModelManager.loadModel((Context) this.target);
    }

    /**
     * Only the shared flag is cleared; the error text is not used.
     */
    @Override
    public void onError(String error) {
        VoskModelManager.downloading.set(false);
    }

    /**
     * Kind 22 handles a failed session open on a SessionController. The default branch cleans up a
     * SyncSession and the sessions registered ahead of it.
     */
    @Override
    public void onFailure(Throwable th) {
        switch (this.kind) {
            case 22:
                SessionController controller = (SessionController) this.target;
                // The state is read and finishClose is called while holding the controller's lock,
                // so other code that takes the same lock cannot change state between the check and
                // the close.
                synchronized (controller.lock) {
                    ((SessionController) this.target).opener.stop();
                    int ordinal = ((SessionController) this.target).state.ordinal();
                    // The opener is stopped in every state, but only ordinals 3, 5 and 6 go on.
                    // For example, ordinal 4 returns right after stopping the opener. A
                    // CancellationException in an allowed state is neither logged nor closed.
                    if (ordinal != 3 && ordinal != 5 && ordinal != 6) {
                        return;
                    }
                    if (!(th instanceof CancellationException)) {
                        FrameReceiver.error("CaptureSession", "Opening session with fail " + ((SessionController) this.target).state, th);
                        ((SessionController) this.target).finishClose();
                    }
                }
                return;
            default:
                SyncSession syncSession = (SyncSession) this.target;
                synchronized (syncSession.lock) {
                    // b() is called on each held surface and the list is then set to null, so a
                    // second failure finds null and skips the loop.
                    List held = syncSession.heldSurfaces;
                    if (held != null) {
                        Iterator surfaces = held.iterator();
                        while (surfaces.hasNext()) {
                            ((P_2) surfaces.next()).b();
                        }
                        syncSession.heldSurfaces = null;
                    }
                }
                syncSession.closeTracker.release();
                SessionRegistry registry = syncSession.registry;
                // Sessions are walked in registry order and the loop stops at this one, so only
                // those ahead of it are released. If this session is not in the list, every listed
                // session is released.
                Iterator sessions = ((ArrayList) registry.getSessions()).iterator();
                while (sessions.hasNext()) {
                    SyncSession otherSession = (SyncSession) sessions.next();
                    if (otherSession == syncSession) {
                        break;
                    }
                    synchronized (otherSession.lock) {
                        List otherHeld = otherSession.heldSurfaces;
                        if (otherHeld != null) {
                            Iterator otherSurfaces = otherHeld.iterator();
                            while (otherSurfaces.hasNext()) {
                                ((P_2) otherSurfaces.next()).b();
                            }
                            otherSession.heldSurfaces = null;
                        }
                    }
                    otherSession.closeTracker.release();
                }
                // The closing set is changed under the registry's own lock, which is separate from
                // the session locks taken above.
                synchronized (registry.lock) {
                    ((LinkedHashSet) registry.closingSessions).remove(syncSession);
                }
                return;
        }
    }

    /**
     * Codes 6, 7 and 8 are failures and are logged as errors with data cast to Throwable.
     * Code 9 and unknown codes log an empty message. Every code is passed on to the receiver.
     */
    @Override
    public void onInstallResult(int code, Serializable data) {
        String name;
        switch (code) {
            case 1:
                name = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                name = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                name = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                name = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                name = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                name = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                name = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                name = "RESULT_PARSE_EXCEPTION";
                break;
            case 9:
            default:
                name = "";
                break;
            case 10:
                name = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                name = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        // When code is 6, 7 or 8 and data is not a Throwable or null, the cast throws before
        // setResultCode runs. For example, code 2 logs RESULT_ALREADY_INSTALLED at debug level and
        // ignores data.
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", name);
        } else {
            Log.e("ProfileInstaller", name, (Throwable) data);
        }
        ((ProfileInstallReceiver) this.target).setResultCode(code);
    }

    /**
     * Errors from the observed source are only logged and never reach the consumer.
     */
    @Override
    public void e(Throwable th) {
        FrameReceiver.error("ObserverToConsumerAdapter", "Unexpected error in Observable", th);
    }

    @Override
    public void o(Object obj) {
        ((ValueConsumer) this.target).accept(obj);
    }

    @Override
    public void onReady() {
    }

    /**
     * Returns the Camera2 sensor timestamp in nanoseconds, or -1 when the result lacks that key.
     */
    @Override
    public long getTimestamp() {
        Long timestamp = ((TotalCaptureResult) this.target).get(CaptureResult.SENSOR_TIMESTAMP);
        if (timestamp == null) {
            return -1L;
        }
        return timestamp.longValue();
    }

    /**
     * Maps Camera2 AWB values 0 to INACTIVE, 1 (searching) to METERING, 2 to CONVERGED and 3 to
     * LOCKED. A missing key gives UNKNOWN, and any other value is logged as a warning and also
     * gives UNKNOWN.
     */
    @Override
    public p_2 getAwbState() {
        Integer state = ((TotalCaptureResult) this.target).get(CaptureResult.CONTROL_AWB_STATE);
        if (state == null) {
            return p_2.UNKNOWN;
        }
        int value = state.intValue();
        if (value != 0) {
            if (value == 1) {
                return p_2.METERING;
            }
            if (value == 2) {
                return p_2.CONVERGED;
            }
            if (value != 3) {
                FrameReceiver.warn("C2CameraCaptureResult", "Undefined awb state: " + state);
                return p_2.UNKNOWN;
            }
            return p_2.LOCKED;
        }
        return p_2.INACTIVE;
    }

    @Override
    public void onStatus(int status) {
    }

    /**
     * Clamped to at least 1.0 so that it never drops below getMinZoom. For example, an absent key
     * or a reported 0.5 gives 1.0, while 4.0 is returned as is.
     */
    @Override
    public float getMaxZoom() {
        Float maxZoom = (Float) ((CharacteristicsCompat) this.target).get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (maxZoom == null) {
            return 1.0f;
        }
        return Math.max(maxZoom.floatValue(), 1.0f);
    }

    @Override
    public float getMinZoom() {
        return 1.0f;
    }

    /**
     * Maps Camera2 AF values 0 to INACTIVE and 2, 4, 5 and 6 to their named states. Both 1
     * (passive scan) and 3 (active scan) fall through to SCANNING. A missing key gives UNKNOWN,
     * and any other value is logged and also gives UNKNOWN.
     */
    @Override
    public o_2 getAfState() {
        Integer state = ((TotalCaptureResult) this.target).get(CaptureResult.CONTROL_AF_STATE);
        if (state == null) {
            return o_2.UNKNOWN;
        }
        int value = state.intValue();
        if (value != 0) {
            if (value != 1) {
                if (value == 2) {
                    return o_2.PASSIVE_FOCUSED;
                }
                if (value != 3) {
                    if (value == 4) {
                        return o_2.LOCKED_FOCUSED;
                    }
                    if (value == 5) {
                        return o_2.LOCKED_NOT_FOCUSED;
                    }
                    if (value == 6) {
                        return o_2.PASSIVE_NOT_FOCUSED;
                    }
                    FrameReceiver.warn("C2CameraCaptureResult", "Undefined af state: " + state);
                    return o_2.UNKNOWN;
                }
            }
            return o_2.SCANNING;
        }
        return o_2.INACTIVE;
    }

    /**
     * Maps Camera2 AE values 0, 2, 3 and 4 to their named states, and merges 1 (searching) and 5
     * (precapture) into SEARCHING. A missing key gives UNKNOWN, and an unlisted value is logged
     * and also gives UNKNOWN.
     */
    @Override
    public androidx.camera.core.impl.n_2 getAeState() {
        Integer state = ((TotalCaptureResult) this.target).get(CaptureResult.CONTROL_AE_STATE);
        if (state == null) {
            return androidx.camera.core.impl.n_2.UNKNOWN;
        }
        int value = state.intValue();
        if (value != 0) {
            if (value == 3) {
                return androidx.camera.core.impl.n_2.LOCKED;
            }
            if (value == 2) {
                return androidx.camera.core.impl.n_2.CONVERGED;
            }
            if (value == 4) {
                return androidx.camera.core.impl.n_2.FLASH_REQUIRED;
            }
            if (value == 1 || value == 5) {
                return androidx.camera.core.impl.n_2.SEARCHING;
            }
            FrameReceiver.warn("C2CameraCaptureResult", "Undefined ae state: " + state);
            return androidx.camera.core.impl.n_2.UNKNOWN;
        }
        return androidx.camera.core.impl.n_2.INACTIVE;
    }

    @Override
    public void onDiagnosticCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public void onConfigured(Camera2ConfigConverter camera2ConfigConverter) {
    }

    /**
     * Needs a PreviewLayout as target, and its view work must run on the main thread.
     */
    @Override
    public void onSurfaceRequested(SurfaceRequestData request) {
        // When called off the main thread, the request is passed to a SurfaceTask on the layout's
        // main executor, and this call returns without doing anything else.
        if (!ThreadChecks.isMainThread()) {
            PreviewLayout previewLayout = (PreviewLayout) this.target;
            MainExecutors.get(previewLayout.getContext()).execute(new SurfaceTask(this, 6, request));
            return;
        }
        FrameReceiver.logDebug("PreviewView", "Surface requested by Preview.");
        z_2 requestCamera = request.camera;
        ((PreviewLayout) this.target).cameraInfo = requestCamera.k();
        SensorArea sensorArea = ((PreviewLayout) this.target).sensorArea;
        Rect sensorRect = requestCamera.c().e();
        sensorArea.getClass();
        new Rational(sensorRect.width(), sensorRect.height());
        // The rectangle is written while holding the SensorArea monitor, so code that reads it
        // under the same monitor sees the whole new value.
        synchronized (sensorArea) {
            sensorArea.sensorRect = sensorRect;
        }
        request.setInfoListener(MainExecutors.get(((PreviewLayout) this.target).getContext()), new RequestListener(this, requestCamera, request, 3));
        PreviewLayout layout = (PreviewLayout) this.target;
        PreviewImplementation implementation = layout.implementation;
        PreviewMode mode = layout.mode;
        // A new implementation is built unless the current one is a SurfacePreview and the request
        // does not need a texture. For example, an existing TexturePreview is always replaced,
        // even by a new TexturePreview.
        if (!(implementation instanceof SurfacePreview) || PreviewLayout.shouldUseTexture(request, mode)) {
            PreviewLayout owner = (PreviewLayout) this.target;
            PreviewImplementation nextImplementation;
            if (PreviewLayout.shouldUseTexture(request, owner.mode)) {
                TexturePreview texturePreview = new TexturePreview((PreviewLayout) this.target, ((PreviewLayout) this.target).transform);
                nextImplementation = texturePreview;
                // The new texture implementation starts out not detached, with an empty holder for
                // a pending frame.
                texturePreview.detached = false;
                texturePreview.pendingFrame = new AtomicReference<>();
            } else {
                nextImplementation = new SurfacePreview((PreviewLayout) this.target, ((PreviewLayout) this.target).transform);
            }
            owner.implementation = nextImplementation;
        }
        // The observer is stored on the layout, then registered with the camera's state source on
        // the main executor, then passed into the surface request's completion listener.
        StreamStateObserver streamStateObserver = new StreamStateObserver(requestCamera.k(), ((PreviewLayout) this.target).streamStateData, ((PreviewLayout) this.target).implementation);
        ((PreviewLayout) this.target).streamObserver.set(streamStateObserver);
        requestCamera.o().a(MainExecutors.get(((PreviewLayout) this.target).getContext()), streamStateObserver);
        ((PreviewLayout) this.target).implementation.requestSurface(request, new RequestListener(this, streamStateObserver, requestCamera, 4));
        PreviewLayout layoutForOverlay = (PreviewLayout) this.target;
        // indexOfChild returns -1 only when the overlay is not yet a child. Adding it only in that
        // case avoids a second addView, which ViewGroup rejects for a view that already has a
        // parent.
        if (layoutForOverlay.indexOfChild(layoutForOverlay.overlayView) == -1) {
            PreviewLayout parentLayout = (PreviewLayout) this.target;
            parentLayout.addView(parentLayout.overlayView);
        }
        ((PreviewLayout) this.target).getClass();
    }

    /**
     * Returns false for a null submenu or when no callback is set. Otherwise the presenter's
     * callback decides. The getClass calls throw NullPointerException if the item or the presenter
     * is null.
     */
    @Override
    public boolean handleRequest(SubMenuModel subMenu) {
        boolean handled = false;
        if (subMenu == null) {
            return false;
        }
        subMenu.item.getClass();
        MenuPresenter menuPresenter = (MenuPresenter) this.target;
        menuPresenter.getClass();
        MenuCallback callback = menuPresenter.callback;
        if (callback != null) {
            handled = callback.handleRequest(subMenu);
        }
        return handled;
    }

    /**
     * Finds the level that shows this menu and posts a DeferredAction carrying the next level, or
     * null when this menu is the last level. A menu that is not among the levels posts nothing.
     */
    @Override
    public void scheduleNext(MenuModel menu, MenuEntry entry) {
        CascadingPopup popup = (CascadingPopup) this.target;
        // A null token removes every pending callback and message, not only those for this menu,
        // so at most one hover action waits at a time.
        popup.handler.removeCallbacksAndMessages(null);
        ArrayList levels = popup.levels;
        int size = levels.size();
        MenuLevel nextLevel = null;
        int index = 0;
        while (true) {
            if (index >= size) {
                index = -1;
                break;
            } else if (menu == ((MenuLevel) levels.get(index)).menu) {
                break;
            } else {
                index++;
            }
        }
        if (index == -1) {
            return;
        }
        int nextIndex = index + 1;
        if (nextIndex < levels.size()) {
            nextLevel = (MenuLevel) levels.get(nextIndex);
        }
        // The menu is used as the token when posting, so cancelScheduled can remove this action
        // without touching others.
        DeferredAction runnable = new DeferredAction(this, nextLevel, entry, menu, 3);
        // Open the next level after a short hover delay.
        popup.handler.postAtTime(runnable, menu, SystemClock.uptimeMillis() + 200);
    }

    /**
     * Removes only the runnables that were posted with this menu as their token.
     */
    @Override
    public void cancelScheduled(MenuModel menu, MenuEntry entry) {
        CascadingPopup popup = (CascadingPopup) this.target;
        popup.handler.removeCallbacksAndMessages(menu);
    }

    @Override
    public CaptureResult getCaptureResult() {
        return (TotalCaptureResult) this.target;
    }

    /**
     * Scans every initializer without stopping. Each one whose modelClass is G_2 sets the result
     * from D_2.G.b(creationData), so the last match wins. If none matches,
     * IllegalArgumentException is thrown.
     */
    public G_2 getViewModel(ModelCreationData creationData) {
        G_2 viewModel = null;
        for (ModelInitializer initializer : (ModelInitializer[]) this.target) {
            if (initializer.modelClass.equals(G_2.class)) {
                viewModel = (G_2) D_2.G.b(creationData);
            }
        }
        if (viewModel != null) {
            return viewModel;
        }
        throw new IllegalArgumentException("No initializer set for given class " + G_2.class.getName());
    }

    /**
     * The title combines the listener's stored decision with the string passed in.
     */
    @Override
    public void onResult(String str) {
        LicenceClickListener listener = (LicenceClickListener) this.target;
        listener.titleView.setText(MainActivity.buildLicenceMessage(listener.decision, str));
    }

    /**
     * Reads the whole file into memory in 4096-byte chunks, decodes it as UTF-8 JSON and builds a
     * LicenceRecord. Missing keys take empty, zero or false defaults. Any exception, such as a
     * missing file or malformed JSON, returns an all-default record instead of propagating.
     */
    public synchronized LicenceRecord readState() {
        InputStream openRead;
        try {
            openRead = ((AtomicFile) this.target).openRead();
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] bArr = new byte[4096];
                while (true) {
                    int i = openRead.read(bArr);
                    // read returns a negative count only at end of stream, which ends the loop.
                    if (i < 0) {
                        break;
                    }
                    byteArrayOutputStream.write(bArr, 0, i);
                }
                JSONObject json = new JSONObject(new String(byteArrayOutputStream.toByteArray(), "UTF-8"));
                return new LicenceRecord(json.optString("lease", ""), json.optString("supportId", ""), json.optString("deviceId", ""), json.optString("channel", ""), json.optLong("wall", 0L), json.optLong("elapsed", 0L), json.optLong("emergencyEnd", 0L), json.optBoolean("tampered", false), json.optBoolean("emergencyUsed", false));
            } finally {
                // The stream is closed in finally, even when JSON parsing throws, before the catch
                // returns the default record.
                openRead.close();
            }
        } catch (Exception unused) {
            return new LicenceRecord("", "", "", "", 0L, 0L, 0L, false, false);
        }
    }

    /**
     * Shares this instance's monitor with readState, so a read never overlaps a write through the
     * same adapter. Returns true only after finishWrite completes.
     */
    public synchronized boolean writeState(LicenceRecord licenceRecord) {
        FileOutputStream fileOutputStreamStartWrite = null;
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("lease", licenceRecord.lease);
            jSONObject.put("supportId", licenceRecord.supportId);
            jSONObject.put("deviceId", licenceRecord.deviceId);
            jSONObject.put("channel", licenceRecord.channel);
            // The JSON keys differ from the field names: trustedTimeMillis is saved as wall,
            // elapsedAtSnapshot as elapsed and emergencyEndsAt as emergencyEnd, and readState uses
            // the same keys.
            jSONObject.put("wall", licenceRecord.trustedTimeMillis);
            jSONObject.put("elapsed", licenceRecord.elapsedAtSnapshot);
            jSONObject.put("emergencyEnd", licenceRecord.emergencyEndsAt);
            jSONObject.put("tampered", licenceRecord.tampered);
            jSONObject.put("emergencyUsed", licenceRecord.emergencyUsed);
            // AtomicFile writes the new content aside and keeps the previous file recoverable
            // until finishWrite, so an interrupted write still leaves the old state readable.
            fileOutputStreamStartWrite = ((AtomicFile) this.target).startWrite();
            fileOutputStreamStartWrite.write(jSONObject.toString().getBytes("UTF-8"));
            ((AtomicFile) this.target).finishWrite(fileOutputStreamStartWrite);
            return true;
        } catch (Exception unused) {
            // failWrite is called only when startWrite returned a stream. A failure while building
            // the JSON returns false and leaves the file untouched.
            if (fileOutputStreamStartWrite != null) {
                ((AtomicFile) this.target).failWrite(fileOutputStreamStartWrite);
            }
            return false;
        }
    }
}
