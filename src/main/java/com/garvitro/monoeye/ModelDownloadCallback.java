/*
 * Implemented by whatever waits for the speech model to become usable.
 */
package com.garvitro.monoeye;

/**
 * Outcome of the Vosk model provisioning (TaskRunnable kind 16).
 */
public interface ModelDownloadCallback {
    /** The model is installed and usable. */
    void onFinished();

    /**
     * Receives a text that describes why provisioning failed.
     */
    void onError(String error);
}
