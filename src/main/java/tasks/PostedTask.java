/*
 * Runnable that holds an owner, two values and a kind; only kind 3 does anything, and other kinds
 * return at once.
 */
package tasks;

import java.util.List;

import com.garvitro.monoeye.MapPipPanel;
import com.garvitro.monoeye.MapPipTask;
import com.garvitro.monoeye.OfflineMapStyler;

/**
 * Main-thread step chosen by kind. Kind 3 gets the offline style built by MapPipTask 1: the panel
 * takes the installed regions, the map loads the style and OfflineMapStyler adds the location
 * layers to it.
 */
public final class PostedTask implements Runnable {
    public final Object owner;
    public final Object regions;
    public final Object json;
    public final int kind;

    public PostedTask(Object owner, Object regions, Object json, int kind) {
        this.owner = owner;
        this.regions = regions;
        this.json = json;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3: {
                MapPipPanel panel = ((MapPipTask) owner).owner;
                // The regions are stored first, so the panel gets them even when the map is
                // disabled or not yet made.
                panel.regions = (List) regions;
                // With no map, or with the map turned off, nothing is styled and the JSON is
                // dropped.
                if (panel.mapDisabled || panel.map == null) {
                    return;
                }
                new OfflineMapStyler(this).applyStyle(panel.map.setStyle((String) json));
                return;
            }
        }
    }
}
