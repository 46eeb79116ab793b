/*
 * The fields are reused per mode: for mode 0, payload is the MapRegion, secondary the
 * ActivityCallbacks and progress a percent; for mode 1, payload is the ScreencastService,
 * secondary the result Intent and progress the result code. For other modes, payload is the
 * CombinedFuture, secondary the finished CancelableFuture and progress its slot index in the
 * group's values. The three-argument constructor always yields mode 0, while the four-argument one
 * takes payload, progress, secondary and mode in that order.
 */
package com.garvitro.monoeye;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.garvitro.monoeye.licence.LicenceManager;

import app.async.CombinedFuture;
import app.async.Futures;
import app.licence.LicenceApi;
import app.future.CancelableFuture;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runnable with three behaviours selected by {@code mode}:
 * <ul>
 *   <li>mode 0 — shows the download progress of a map region;</li>
 *   <li>mode 1 — starts the screencast once the projection was granted;</li>
 *   <li>other — stores one finished future's value into a future group and completes the group
 *       when it was the last one.</li>
 * </ul>
 */
public final class MultiTaskRunnable implements Runnable {
        public final int mode;
        public final Object secondary;
        public final Object payload;
        public final int progress;

        public MultiTaskRunnable(final Object payload, final int progress, final Object secondary, final int mode) {
            this.mode = mode;
            this.payload = payload;
            this.progress = progress;
            this.secondary = secondary;
        }

        @Override
        public final void run() {
            switch (this.mode) {
                case 0: {
                    // Show the progress line; refresh the list only while the maps screen is shown.
                    final ActivityCallbacks callbacks = (ActivityCallbacks) this.secondary;
                    // Example: progress 42 for a region named X gives the escaped prefix followed
                    // by "X: 42%".
                    final String status = "\u0421\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u0435 " + ((MapRegion)this.payload).name + ": " + this.progress + "%";
                    MainActivity mainActivity = callbacks.activity;
                    mainActivity.mapStatusText = status;
                    if (mainActivity.currentScreen == ScreenMode.MAPS) {
                        mainActivity.updateMapsList();
                    }
                    return; }
                case 1: {
                    // Projection result: check the licence, resolve the granted MediaProjection and
                    // record the screen into a file; any failure stops the service.
                    final ScreencastService screencastService = (ScreencastService)this.payload;
                    final int resultCode = this.progress;
                    final Intent intent = (Intent)this.secondary;
                    try {
                        // The licence is checked before anything is created, so a refusal goes
                        // straight to the catch below with no projection or recorder set up.
                        if (!LicenceManager.get().isMonoEyePermitted(screencastService)) {
                            throw new SecurityException("licence unavailable");
                        }
                        // Any earlier recording is stopped before the new projection replaces the
                        // stored one.
                        screencastService.stopRecording();
                        // The result code and Intent from the projection permission prompt are
                        // turned into a projection here; a null result means the grant cannot be
                        // used and is handled just below.
                        screencastService.projection = ((MediaProjectionManager)screencastService.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(resultCode, intent);
                        final MediaProjection projection = screencastService.projection;
                        if (projection == null) {
                            throw new IllegalStateException("MediaProjection null");
                        }
                        // The callback is registered before the virtual display is created, as
                        // recent Android versions require; its events run on the service handler.
                        projection.registerCallback(screencastService.projectionCallback, screencastService.handler);
                        // Audio is only recorded when RECORD_AUDIO is granted; otherwise the cast is video only.
                        boolean withAudio = screencastService.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                        if (withAudio) {
                            screencastService.startBtSco();
                        } else {
                            Log.w("ScreencastService", "RECORD_AUDIO missing \u2014 video-only screencast");
                        }
                        screencastService.outputFile = VideoRecorder.createOutputFile(screencastService, "cast_");
                        // MediaRecorder setters must follow its state order: sources first, then
                        // output format, then file and encoders, then prepare; the audio source
                        // and encoder settings appear only together, under the same withAudio
                        // check.
                        screencastService.recorder = new MediaRecorder();
                        if (withAudio) screencastService.recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                        screencastService.recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                        screencastService.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        screencastService.recorder.setOutputFile(screencastService.outputFile.getAbsolutePath());
                        if (withAudio) {
                            // AAC mono audio at 44.1 kHz and 128 kbit/s.
                            screencastService.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                            screencastService.recorder.setAudioEncodingBitRate(128000);
                            screencastService.recorder.setAudioSamplingRate(44100);
                            screencastService.recorder.setAudioChannels(1);
                        }
                        screencastService.recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                        // Video is fixed at 1920x1080, 30 fps and 16 Mbit/s H.264, the same size
                        // the virtual display uses below.
                        screencastService.recorder.setVideoSize(1920, 1080);
                        screencastService.recorder.setVideoFrameRate(30);
                        screencastService.recorder.setVideoEncodingBitRate(16000000);
                        screencastService.recorder.prepare();
                        final WindowManager windowManager = (WindowManager)screencastService.getSystemService(Context.WINDOW_SERVICE);
                        // 320 dpi is the fallback when no WindowManager is available or the
                        // display reports a non-positive density.
                        int densityDpi = 320;
                        if (windowManager != null) {
                            final DisplayMetrics displayMetrics = new DisplayMetrics();
                            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
                            densityDpi = displayMetrics.densityDpi;
                            if (densityDpi <= 0) densityDpi = 320;
                        }
                        // The virtual display renders into the recorder's input surface, which
                        // only exists after prepare, so this step cannot move above it.
                        screencastService.virtualDisplay = screencastService.projection.createVirtualDisplay("MonoEYE-Cast", 1920, 1080, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, screencastService.recorder.getSurface(), null, screencastService.handler);
                        screencastService.recorder.start();
                        // The static streaming flag is set only after start succeeded.
                        ScreencastService.streaming = true;
                        Log.i("ScreencastService", "Screencast started" + (withAudio ? " (mic+BT SCO)" : " (video only)") + ": " + screencastService.outputFile.getAbsolutePath());
                        screencastService.sendStatus(screencastService.outputFile.getAbsolutePath(), null, true);
                    } catch (Throwable t) {
                        Log.e("ScreencastService", "Screencast start failed", t);
                        ScreencastService.streaming = false;
                        screencastService.sendStatus(null, t.getMessage() != null ? t.getMessage() : "start failed", false);
                        screencastService.stopRecording();
                        ScreencastService.RUNNING.set(false);
                        screencastService.stopForeground(true);
                        screencastService.stopSelf();
                    }
                    return; }
                default: {
                    final CancelableFuture future = (CancelableFuture) this.secondary;
                    final CombinedFuture futureGroup = (CombinedFuture) this.payload;
                    final AtomicInteger remaining = futureGroup.remaining;
                    final ArrayList values = futureGroup.values;
                    final boolean isDone = futureGroup.isDone();
                    final boolean allMustSucceed = futureGroup.allMustSucceed;
                    // When the group is already done or has no values list, nothing is stored and
                    // the countdown is not touched, because the finally block below belongs only
                    // to the else branch.
                    if (isDone || values == null) {
                        LicenceApi.checkStateMessage("Future was done before all dependencies completed", allMustSucceed);
                        return;
                    } else {
                        try {
                            try {
                                LicenceApi.checkStateMessage("Tried to set value from future which is not done",
                                        future.isDone());
                                // The finished result is stored at slot progress, for example
                                // index 2 of a three-future group.
                                values.set(this.progress, Futures.getDone(future));
                            } catch (final CancellationException ex) {
                                // Cancellation, execution failures and runtime exceptions affect
                                // the group only when allMustSucceed; otherwise the slot keeps
                                // whatever it already held.
                                if (allMustSucceed) {
                                    futureGroup.cancel(false);
                                }
                            } catch (final ExecutionException ex) {
                                if (allMustSucceed) {
                                    // The wrapped cause, not the ExecutionException itself,
                                    // becomes the group's failure.
                                    futureGroup.resultFuture.setException(ex.getCause());
                                }
                            } catch (final RuntimeException ex) {
                                if (allMustSucceed) {
                                    futureGroup.resultFuture.setException(ex);
                                }
                            } catch (final Error error) {
                                // An Error fails the group whether or not allMustSucceed is set.
                                futureGroup.resultFuture.setException(error);
                            }
                        } finally {
                            // The last finished future completes the group with all collected values.
                            final int left = remaining.decrementAndGet();
                            LicenceApi.checkStateMessage("Less than 0 remaining futures", left >= 0);
                            if (left == 0) {
                                final ArrayList allValues = futureGroup.values;
                                if (allValues != null) {
                                    // A copy of the values list is delivered, so later writes to
                                    // the group's list do not change the result.
                                    futureGroup.resultFuture.set(new ArrayList(allValues));
                                } else {
                                    // With no values list left, only the group's done state is
                                    // checked.
                                    LicenceApi.checkStateMessage(null, futureGroup.isDone());
                                }
                            }
                        }
                        return;
                    }
                }
            }
        }

        /**
         * Builds a mode 0 progress update, for example percent 42 producing a status line ending
         * in "42%".
         */
        public MultiTaskRunnable(final ActivityCallbacks activityCallbacks, final MapRegion mapRegion, final int percent) {
            this.mode = 0;
            this.secondary = activityCallbacks;
            this.payload = mapRegion;
            this.progress = percent;
        }
    }
