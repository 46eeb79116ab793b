package com.garvitro.monoeye;

import android.content.Context;

import app.async.TaskRunnable;
import app.base64url.CallbackAdapter;
import app.base64url.MultiTaskRunnable;
import app.model.ModelLocator;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.vosk.Model;

/**
 * The one loaded Vosk model. Loading a model that is not on the device starts its download
 * (TaskRunnable kind 16) and fails; the download's callback loads it once it is there.
 */
public abstract class VoskModelManager {
    /** Set while the model download runs; cleared by its callback. */
    public static final AtomicBoolean downloading = new AtomicBoolean();
    /** Set while prewarm loads the model (MultiTaskRunnable kind 16). */
    public static final AtomicBoolean warmingUp = new AtomicBoolean();

    public static Model model;

    public static synchronized Model loadModel(Context context) {
        if (model != null) {
            return model;
        }
        File dir = ModelLocator.findInstalledModel(context);
        if (dir == null) {
            if (downloading.compareAndSet(false, true)) {
                Context app = context.getApplicationContext();
                new Thread(new TaskRunnable(app, 16, new CallbackAdapter(1, app)), "monoeye-vosk-model").start();
            }
            throw new IllegalStateException("модель распознавания загружается");
        }
        try {
            model = new Model(dir.getAbsolutePath());
        } catch (IOException e) {
            throw new IllegalStateException("модель распознавания не загрузилась", e);
        }
        return model;
    }

    /** Loads the model in the background so the first voice session starts at once. */
    public static void prewarm(Context context) {
        if (warmingUp.compareAndSet(false, true)) {
            new Thread(new MultiTaskRunnable(16, context.getApplicationContext()), "monoeye-vosk-prewarm").start();
        }
    }
}
