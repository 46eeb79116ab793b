/*
 * Contract for something that hands out camera images, takes a listener and executor for new ones,
 * offers a surface to draw into, and can be closed.
 */
package imaging;

import android.view.Surface;

import androidx.camera.core.impl.X_2;

import java.util.concurrent.Executor;

import proxy.ImageProxy;

/** A source of camera images (CameraX's ImageReaderProxy). */
public interface StreamSource {
    void A();

    void B(X_2 listener, Executor executor);

    void close();

    int g();

    int h();

    ImageProxy l();

    int m();

    Surface o();

    int q();

    ImageProxy u();
}
