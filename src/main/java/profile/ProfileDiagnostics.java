/*
 * Callback that reports an install result code with optional data, and a compressed-diagnostic
 * event.
 */
package profile;

import java.io.Serializable;

/**
 * Diagnostics of a baseline-profile install (androidx.profileinstaller DiagnosticsCallback).
 */
public interface ProfileDiagnostics {
    void onInstallResult(int code, Serializable data);

    void onDiagnosticCompressed();
}
