// Stand-in for androidx.profileinstaller.ProfileInstallReceiver: a receiver that only carries the result code.
package androidx.profileinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProfileInstallReceiver extends BroadcastReceiver {
    /**
     * Ignores intents, unlike the real receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
