// Stand-in for CameraX's OptionsBundle: config options kept in id order.
package androidx.camera.core.impl;

import java.util.Collections;
import java.util.Set;
import java.util.TreeMap;

public class j0_2 {
    public final TreeMap G;

    public j0_2(TreeMap G) {
        this.G = G;
    }

    /**
     * Always copies the map, whereas CameraX returns a config that is exactly an OptionsBundle as
     * it is.
     */
    public static j0_2 e(j0_2 config) {
        return new j0_2(new TreeMap(config.G));
    }

    public Object a(c option) {
        if (!G.containsKey(option)) throw new IllegalArgumentException("Option does not exist: " + option.a);
        return G.get(option);
    }

    public Set c() {
        return Collections.unmodifiableSet(G.keySet());
    }
}
