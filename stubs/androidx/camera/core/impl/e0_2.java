// Stand-in for CameraX's MutableOptionsBundle.
package androidx.camera.core.impl;

import java.util.Comparator;
import java.util.TreeMap;

public final class e0_2 extends j0_2 {
    private e0_2() {
        super(new TreeMap<c, Object>(Comparator.comparing(option -> option.a)));
    }

    public static e0_2 g() {
        return new e0_2();
    }

    /**
     * Stores the bare value and replaces any earlier one, whereas CameraX keeps each value with an
     * option priority.
     */
    public void m(c option, Object value) {
        G.put(option, value);
    }
}
