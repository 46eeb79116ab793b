/*
 * Performs one of four deferred jobs picked by mode, reusing four untyped fields whose meaning
 * depends on the mode and which run() casts back. Mode 0 guards a one-time hand-off to the UI
 * thread, and mode 1 is posted by UpdateChecker to show the update dialog. Mode 2 pauses playback
 * and opens a VoskAsrService microphone for a thread waiting on a latch. Any other mode closes a
 * cascading menu level and then acts on a pending menu entry. A constructor must fill the fields
 * in the layout its branch expects.
 */
package com.garvitro.monoeye;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.base64url.CallbackAdapter;
import app.font.AppUpdate;
import menu.CascadingPopup;
import menu.MenuEntry;
import menu.MenuLevel;
import menu.MenuModel;
import util.StringConcat;

public final class DeferredAction implements Runnable {

    public final int mode;
    public final Object owner;
    public final Object payload;
    public final Object flag;
    public final Object extra;

    public DeferredAction(Object owner, Object payload, Object flag, Object extra, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
        this.flag = flag;
        this.extra = extra;
    }

    /**
     * Fixes mode 0: payload is the callback, flag is the once-only guard, extra is the handler to
     * clear and owner is the activity that receives the hand-off.
     */
    public DeferredAction(ActivityCallbacks callback, AtomicBoolean dialogShown, Handler handler, Activity activity) {
        this.mode = 0;
        this.payload = callback;
        this.flag = dialogShown;
        this.extra = handler;
        this.owner = activity;
    }

    /**
     * Fixes mode 2: owner is the service, flag receives the pause result, payload collects a
     * failure and extra is the latch the caller waits on.
     */
    public DeferredAction(VoskAsrService service, AtomicBoolean paused, AtomicReference failure, CountDownLatch done) {
        this.mode = 2;
        this.owner = service;
        this.flag = paused;
        this.payload = failure;
        this.extra = done;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // compareAndSet lets only the first run with a given flag pass: it flips false to
                // true, and every later run sees true and skips. A null payload also skips without
                // touching the flag. Pending handler work is cleared before this action is passed
                // to the UI thread.
                if (this.payload != null && ((AtomicBoolean) this.flag).compareAndSet(false, true)) {
                    ((Handler) this.extra).removeCallbacksAndMessages(null);
                    ((Activity) this.owner).runOnUiThread(new app.base64url.MultiTaskRunnable(6, this));
                }
                break;
            case 1:
                // For mode 1, UpdateChecker supplies itself as owner, the installed version name
                // as payload, the manifest as flag and the remote version name as extra.
                UpdateChecker checker = (UpdateChecker) this.owner;
                // A cancelled check or a finishing activity shows no dialog and runs onNoUpdate
                // instead.
                if (checker.cancelled.get() || checker.activity.isFinishing()) {
                    checker.onNoUpdate.run();
                    break;
                } else {
                    // A dialogVisible flag still set from an earlier dialog is cleared here and
                    // set again just before the new dialog is built.
                    if (AppUpdate.dialogVisible) {
                        Log.w("AppUpdate", "dialogVisible stuck — forcing reset");
                        AppUpdate.dialogVisible = false;
                    }
                    Activity dialogActivity = checker.activity;
                    String installedVersion = (String) this.payload;
                    UpdateManifest manifest = (UpdateManifest) this.flag;
                    StringCallback status = checker.status;
                    DeferredAction onNoUpdate = checker.onNoUpdate;
                    if (!dialogActivity.isFinishing()) {
                        AppUpdate.dialogVisible = true;
                        // Shared by the positive-button listener, which sets it when a download
                        // starts, and the dismiss handler, which also receives onNoUpdate.
                        AtomicBoolean downloadStarted = new AtomicBoolean(false);
                        // For example, installed "1.2", version name "1.3" and channel "beta" give
                        // "Установлено: 1.2", a line break, then "Доступно: 1.3 (beta)".
                        AlertDialog dialog = new AlertDialog.Builder(dialogActivity)
                                .setTitle("Обновление MonoEYE")
                                .setMessage(StringConcat.startBuilder("Установлено: ",
                                installedVersion, "\nДоступно: ").append(manifest.versionName).append(" (")
                                .append(manifest.channel).append(")").toString())
                                .setPositiveButton("Обновить",
                                new DownloadClickListener(downloadStarted, status, manifest, dialogActivity))
                                .setNegativeButton("Позже", new SnoozeClickListener(dialogActivity, manifest))
                                .setCancelable(true).create();
                        dialog.setOnShowListener(new FocusButtonOnShowListener(dialog));
                        dialog.setOnKeyListener(new PositiveButtonKeyListener(dialog));
                        dialog.setOnDismissListener(new DismissHandler(downloadStarted, onNoUpdate));
                        dialog.show();
                    }
                    // The status text is reported even when the activity was finishing and no
                    // dialog was shown.
                    checker.status.onResult("доступно " + this.extra);
                    break;
                }
            case 2:
                // Pause playback, then start the service's microphone; a failure is handed to the waiting thread.
                CountDownLatch done = (CountDownLatch) this.extra;
                try {
                    ((AtomicBoolean) this.flag).set(NowPlayingController.pausePlayback());
                    VoskAsrService.connectMicrophone((VoskAsrService) this.owner);
                } catch (Exception e) {
                    ((AtomicReference) this.payload).set(e);
                } finally {
                    // An Error is not caught, so it never reaches the failure holder, but the
                    // finally still releases the waiting thread.
                    done.countDown();
                }
                break;
            default:
                // Any other mode: owner is a CallbackAdapter around a CascadingPopup, payload is
                // an optional menu level, flag is the pending entry and extra is the menu model.
                MenuLevel menuInfo = (MenuLevel) this.payload;
                if (menuInfo != null) {
                    // shouldCloseImmediately is true only while this close(false) call runs and is
                    // reset right after, so later closes keep their normal behaviour.
                    CallbackAdapter modelChangeListener = (CallbackAdapter) this.owner;
                    ((CascadingPopup) modelChangeListener.target).shouldCloseImmediately = true;
                    menuInfo.menu.close(false);
                    ((CascadingPopup) modelChangeListener.target).shouldCloseImmediately = false;
                }
                MenuEntry pendingCascading = (MenuEntry) this.flag;
                // The entry is acted on with flag 4 only when it is enabled and has a submenu;
                // this step runs even when no menu level was given.
                if (pendingCascading.isEnabled() && pendingCascading.hasSubMenu()) {
                    ((MenuModel) this.extra).performItemAction(pendingCascading, null, 4);
                }
                break;
        }
    }
}
