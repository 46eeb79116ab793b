// Stand-in for androidx's lambda class k_2: kind 1 reports a profile-install result to the writer's diagnostics.
package androidx.activity;

import com.garvitro.monoeye.AlarmTonePlayer;

import java.io.Serializable;

import profile.ProfileDiagnostics;

public final class k_2 implements Runnable {
    public final Object target;
    public final int code;
    public final Object data;
    public final int kind;

    public k_2(Object target, int code, Object data, int kind) {
        this.target = target;
        this.code = code;
        this.data = data;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                ((ProfileDiagnostics) ((AlarmTonePlayer) target).handler).onInstallResult(code, (Serializable) data);
                return;
            default:
        }
    }
}
