// Stand-in for CameraX's Futures' propagating FutureCallback: hands a result or failure to a completer.
package androidx.camera.core.impl;

import app.async.ResultCallback;
import scripting.Completer;

public final class Q_2 implements ResultCallback {
    public final Completer completer;
    public final int kind;

    public Q_2(Completer completer, int kind) {
        this.completer = completer;
        this.kind = kind;
    }

    @Override
    public void onSuccess(Object value) {
        completer.set(value);
    }

    @Override
    public void onFailure(Throwable t) {
        completer.setException(t);
    }
}
