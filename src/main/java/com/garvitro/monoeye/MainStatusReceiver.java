/*
 * Routes three kinds of status broadcasts into MainActivity, with kind choosing which action one
 * instance accepts. Kind 0 passes the DVR recording state to the HUD, kind 1 applies the
 * screencast state and may show its error, and any other kind handles voice-recognition status.
 * For voice, every broadcast updates the HUD text, and an error or session end clears voiceActive
 * and reschedules voiceStopRunnable. A normal session end matches the final text against wake
 * words and then against command phrases through HandlerTaskHolder.normalize and editDistance. It
 * then runs the closest command and shows short feedback.
 */
package com.garvitro.monoeye;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class MainStatusReceiver extends BroadcastReceiver {

    /**
     * Set once per receiver; each case also checks its own intent action, so a receiver ignores
     * broadcasts meant for another kind.
     */
    public final int kind;
    public final MainActivity activity;

    public MainStatusReceiver(MainActivity activity, int kind) {
        super();
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                // A null intent or any other action is ignored without touching the activity.
                if (intent != null && "com.monoeye.app.DVR_STATUS".equals(intent.getAction())) {
                    boolean recording = intent.getBooleanExtra("recording", false);
                    HudView hudView = activity.hudView;
                    if (hudView != null) {
                        hudView.setRecording(recording);
                    }
                    // The CPU HUD refresh runs even when no HUD view exists yet.
                    activity.updateCpuHud();
                }
                return;

            case 1:
                if (intent != null && "com.monoeye.app.SCREENCAST_STATUS".equals(intent.getAction())) {
                    boolean capturing = intent.getBooleanExtra("recording", false);
                    activity.setScreencastState(capturing);
                    String error = intent.getStringExtra("error");
                    // The error text is shown only when capture has stopped, the error is
                    // non-empty and the settings screen is open; elsewhere it is dropped.
                    if (!capturing && error != null && !error.isEmpty() && activity.currentScreen == ScreenMode.SETTINGS) {
                        activity.showMessage("Screencast: ".concat(error));
                    }
                }
                return;

            default:
                if (intent != null && "com.monoeye.app.VOSK_ASR_STATUS".equals(intent.getAction())) {
                    String partial = intent.getStringExtra("partial");
                    String finalText = intent.getStringExtra("final");
                    boolean listening = intent.getBooleanExtra("listening", false);
                    HudView hudView = activity.hudView;
                    if (hudView != null) {
                        // The HUD gets the partial and final text on every voice broadcast,
                        // including broadcasts that carry an error or end the session.
                        hudView.showVoiceText(partial, finalText, listening);
                    }
                    String error = intent.getStringExtra("error");
                    // The same runnable instance is removed and reposted below, so only one
                    // delayed stop can be pending at a time.
                    MainActivityTask voiceStopRunnable = activity.voiceStopRunnable;
                    Handler handler = activity.uiHandler;
                    // An error wins over sessionEnd in the same intent: the message is shown and
                    // matching is skipped. Removing voiceStopRunnable before posting it restarts
                    // its delay, here 1.5 s, rather than adding a second run.
                    if (error != null) {
                        activity.voiceActive = false;
                        activity.showMessage("Jarvis: ".concat(error));
                        handler.removeCallbacks(voiceStopRunnable);
                        handler.postDelayed(voiceStopRunnable, 1500L);
                    } else if (intent.getBooleanExtra("sessionEnd", false)) {
                        // A session end waits 2 s instead. When cancelled is true the message is
                        // only hidden and no text is matched.
                        boolean explicitStop = intent.getBooleanExtra("cancelled", false);
                        activity.voiceActive = false;
                        handler.removeCallbacks(voiceStopRunnable);
                        handler.postDelayed(voiceStopRunnable, 2000L);
                        if (explicitStop) {
                            activity.hideMessage();
                        } else {
                            // A bare wake word ends the session without running a command.
                            HandlerTaskHolder holder = HandlerTaskHolder.getInstance(activity);
                            // Final text that normalizes to empty skips the wake-word test and
                            // later finds no command either, so the message is simply hidden.
                            String normalized = HandlerTaskHolder.normalize(finalText);
                            boolean handled = false;
                            if (!normalized.isEmpty()) {
                                // Wake words are tried in list order, and the first match stops
                                // the search.
                                for (String wakeWord : (List<String>) holder.wakeWords) {
                                    String word = HandlerTaskHolder.normalize(wakeWord);
                                    // Wake words that normalize to empty are skipped so that they
                                    // cannot match short texts.
                                    if (word.isEmpty()) {
                                        continue;
                                    }
                                    // Tolerance grows with the wake word's length: 1 for up to 3
                                    // characters, 2 for 4 to 7, and 3 beyond that. A 6-character
                                    // word therefore allows two edits.
                                    int tolerance = word.length() <= 3 ? 1 : word.length() <= 7 ? 2 : 3;
                                    boolean matched;
                                    // Tests run in order. First, the text equals the word or ends
                                    // with a space and the word. Next, the whole text is within
                                    // tolerance. A multi-word wake word then needs the text to end
                                    // with it, and a single word is compared with the text's last
                                    // word only. For example, with a 6-character wake word, a last
                                    // word two edits away still matches, but one three edits away
                                    // does not.
                                    if (normalized.equals(word) || normalized.endsWith(" ".concat(word))) {
                                        matched = true;
                                    } else if (HandlerTaskHolder.editDistance(normalized, word) <= tolerance) {
                                        matched = true;
                                    } else if (word.contains(" ")) {
                                        matched = normalized.endsWith(word);
                                    } else {
                                        // The last word is the text after its final space, or the
                                        // whole text when it has no space.
                                        String lastWord = normalized.contains(" ")
                                                ? normalized.substring(normalized.lastIndexOf(' ') + 1) : normalized;
                                        matched = HandlerTaskHolder.editDistance(lastWord, word) <= tolerance;
                                    }
                                    if (matched) {
                                        handled = true;
                                        break;
                                    }
                                }
                            }
                            // Matching a wake word means the utterance carried no command: the
                            // message is hidden and nothing runs.
                            if (handled) {
                                activity.hideMessage();
                            } else {
                                normalized = HandlerTaskHolder.normalize(finalText);
                                app.base64url.CallbackAdapter bestMatch;
                                // A normalized "[unk]" or "unk" counts as no text, so no command
                                // is searched.
                                if (!normalized.isEmpty() && !"[unk]".equals(normalized) && !"unk".equals(normalized)) {
                                    int bestScore = Integer.MAX_VALUE;
                                    bestMatch = null;
                                    // The command with the closest matching phrase wins; a lower score is closer.
                                    for (NamedList pair : (List<NamedList>) holder.commands) {
                                        // Each command carries a list of phrases, and every phrase
                                        // of every command is scored against the whole text.
                                        for (String phrase : (ArrayList<String>) pair.items) {
                                            String normalizedPhrase = HandlerTaskHolder.normalize(phrase);
                                            int score;
                                            // Scores, where lower is better: 0 when the phrase
                                            // equals or occurs in the text; distance+1 when the
                                            // whole text is within tolerance; wordDistance+2 for a
                                            // one-word phrase close to some word of the text.
                                            // Otherwise the score is -1, which never wins. Empty
                                            // phrases also score -1.
                                            if (normalizedPhrase.isEmpty()) {
                                                score = -1;
                                            } else if (normalized.equals(normalizedPhrase) || normalized.contains(normalizedPhrase)) {
                                                score = 0;
                                            } else {
                                                int length = normalizedPhrase.length();
                                                // This is the same length-based tolerance as for
                                                // wake words, taken from the phrase: a 5-character
                                                // phrase allows 2 edits.
                                                int tolerance = length <= 3 ? 1 : length <= 7 ? 2 : 3;
                                                int distance = HandlerTaskHolder.editDistance(normalized, normalizedPhrase);
                                                // distance+1 ranks a whole-text near match below any
                                                // containment (0) but above a single-word hit
                                                // (wordDistance+2).
                                                if (distance <= tolerance) {
                                                    score = distance + 1;
                                                } else if (!normalizedPhrase.contains(" ")) {
                                                    score = -1;
                                                    // The first word within tolerance decides, even if a
                                                    // later word is closer; a word at distance 1 scores
                                                    // 3.
                                                    for (String word : normalized.split(" ")) {
                                                        if (!word.isEmpty()) {
                                                            int wordDistance = HandlerTaskHolder.editDistance(word, normalizedPhrase);
                                                            if (wordDistance <= tolerance) {
                                                                score = wordDistance + 2;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                } else if (normalized.endsWith(normalizedPhrase) && distance <= tolerance + 1) {
                                                    score = distance + 3;
                                                } else {
                                                    score = -1;
                                                }
                                            }
                                            // The strict comparison keeps the earliest command and
                                            // phrase among equal scores. A score of 0 cannot be
                                            // beaten, though the loops still run to the end. Only
                                            // the pair wrapped in the adapter is read afterwards.
                                            if (score >= 0 && score < bestScore) {
                                                bestMatch = new app.base64url.CallbackAdapter(12, pair);
                                                bestScore = score;
                                            }
                                        }
                                    }
                                } else {
                                    bestMatch = null;
                                }
                                if (bestMatch == null) {
                                    if (finalText != null && !finalText.trim().isEmpty()) {
                                        activity.hideMessage();
                                    } else {
                                        activity.hideMessage();
                                    }
                                } else {
                                    // The matched command's name picks the action; "asr.stop" only
                                    // hides the message.
                                    String matchedIntent = ((NamedList) bestMatch.target).name;
                                    if ("asr.stop".equals(matchedIntent)) {
                                        activity.hideMessage();
                                    } else {
                                        String feedback = null;
                                        // A null or empty name leaves feedback null, so nothing is
                                        // shown.
                                        if (matchedIntent != null && !matchedIntent.isEmpty()) {
                                            switch (matchedIntent) {
                                                case "music.play":
                                                    feedback = "▶ play";
                                                    // Play and pause show the no-music text when no
                                                    // active media controller exists. A failing
                                                    // transport call is only logged, and the normal
                                                    // feedback is still shown.
                                                    MediaController controller = NowPlayingController.getActiveController();
                                                    if (controller == null) {
                                                        feedback = "Нет музыки";
                                                    } else {
                                                        try {
                                                            controller.getTransportControls().play();
                                                        } catch (Throwable e) {
                                                            Log.w("NowPlaying", "resumePlayback failed", e);
                                                        }
                                                    }
                                                    break;
                                                case "music.pause":
                                                    feedback = "Пауза";
                                                    controller = NowPlayingController.getActiveController();
                                                    if (controller == null) {
                                                        feedback = "Нет музыки";
                                                    } else {
                                                        try {
                                                            controller.getTransportControls().pause();
                                                        } catch (Throwable e) {
                                                            Log.w("NowPlaying", "pausePlayback failed", e);
                                                        }
                                                    }
                                                    break;
                                                case "music.next":
                                                    // The skip commands send nothing without a
                                                    // controller, yet their feedback text is shown
                                                    // either way.
                                                    controller = NowPlayingController.getActiveController();
                                                    if (controller != null) {
                                                        try {
                                                            controller.getTransportControls().skipToNext();
                                                        } catch (Throwable e) {
                                                            Log.w("NowPlaying", "skipNext failed", e);
                                                        }
                                                    }

                                                    feedback = "Следующий";
                                                    break;
                                                case "music.previous":
                                                    controller = NowPlayingController.getActiveController();
                                                    if (controller != null) {
                                                        try {
                                                            controller.getTransportControls().skipToPrevious();
                                                        } catch (Throwable e) {
                                                            Log.w("NowPlaying", "skipPrevious failed", e);
                                                        }
                                                    }

                                                    feedback = "Предыдущий";
                                                    break;
                                                case "wheel.beep":
                                                    activity.soundHorn();
                                                    feedback = "Бип";
                                                    break;
                                                case "wheel.light.on":
                                                    // headlightOn changes only when setLight returns
                                                    // true. The feedback text is set either way.
                                                    if (activity.wheelController.setLight(true)) {
                                                        activity.headlightOn = true;
                                                        activity.hideMessage();
                                                    } else {
                                                        activity.hideMessage();
                                                    }
                                                    feedback = "Свет вкл";
                                                    break;
                                                case "wheel.light.off":
                                                    // Same rule as turning the light on: headlightOn
                                                    // becomes false only when setLight reports success.
                                                    if (activity.wheelController.setLight(false)) {
                                                        activity.headlightOn = false;
                                                        activity.hideMessage();
                                                    } else {
                                                        activity.hideMessage();
                                                    }
                                                    feedback = "Свет выкл";
                                                    break;
                                                case "dvr.start":
                                                    // Starting keeps an already enabled DVR layout and
                                                    // only switches a disabled one to
                                                    // FRONT_MAIN_REAR_PIP, saving it; applyDvrMode runs
                                                    // in both cases.
                                                    if (!activity.settings.dvrMode.isEnabled()) {
                                                        OverlaySettings overlaySettings = activity.settings;
                                                        overlaySettings.dvrMode = PipLayout.FRONT_MAIN_REAR_PIP;
                                                        overlaySettings.saveDvrMode();
                                                    }
                                                    activity.applyDvrMode();
                                                    feedback = "Запись";
                                                    break;
                                                case "dvr.stop":
                                                    // Stopping always sets OFF and saves it before
                                                    // applying, even when recording was already off.
                                                    OverlaySettings overlaySettings = activity.settings;
                                                    overlaySettings.dvrMode = PipLayout.OFF;
                                                    overlaySettings.saveDvrMode();
                                                    activity.applyDvrMode();
                                                    feedback = "Стоп запись";
                                                    break;
                                                case "asr.stop":
                                                    feedback = null;
                                                    break;
                                                default:
                                                    // Any other name is shown back with a prefix, so a
                                                    // command with no handler here is still visible on
                                                    // screen.
                                                    feedback = "Неизвестная команда: ".concat(matchedIntent);
                                            }
                                        }

                                        // For the light commands the earlier hideMessage is
                                        // followed by this showMessage, so their feedback still
                                        // appears.
                                        if (feedback != null) {
                                            activity.showMessage(feedback);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return;
        }

    }


}
