package app.font;

import android.bluetooth.BluetoothGattService;
import android.content.Context;

import app.ble.WheelModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.maplibre.android.camera.CameraPosition;

import map.MapPosition;

/**
 * Self-update: update check, manifest, install. R8 merged static helpers of other classes into it.
 */
public final class AppUpdate {

    /**
     * Finds the wheel model whose GATT layout the raw table resId lists. Each line of the table is
     * "MODEL service=characteristic,characteristic service=…"; a line matches when the device has
     * exactly those services (the generic 1800 and 1801 aside), each with the listed
     * characteristics. The first matching line wins; no match gives UNKNOWN.
     */
    public static WheelModel matchAdapter(Context context, List<BluetoothGattService> services, int resId) {
        Set<UUID> present = new HashSet<>();
        for (BluetoothGattService service : services) {
            String id = service.getUuid().toString().toLowerCase(Locale.US);
            if (!id.startsWith("00001800-") && !id.startsWith("00001801-")) {
                present.add(service.getUuid());
            }
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(resId), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\s+");
                boolean match = parts.length - 1 == present.size();
                for (int i = 1; match && i < parts.length; i++) {
                    String[] entry = parts[i].split("=");
                    UUID serviceId = UUID.fromString(entry[0]);
                    BluetoothGattService service = null;
                    for (BluetoothGattService candidate : services) {
                        if (candidate.getUuid().equals(serviceId)) {
                            service = candidate;
                        }
                    }
                    match = service != null;
                    if (match && entry.length > 1) {
                        for (String characteristic : entry[1].split(",")) {
                            match &= service.getCharacteristic(UUID.fromString(characteristic)) != null;
                        }
                    }
                }
                if (match) {
                    return WheelModel.valueOf(parts[0]);
                }
            }
        } catch (IOException e) {
            return WheelModel.UNKNOWN;
        }
        return WheelModel.UNKNOWN;
    }

    /** MapLibre's CameraUpdateFactory.newCameraPosition: a move to every value of the position. */
    public static MapPosition toMapPosition(CameraPosition position) {
        return new MapPosition(position.target, position.bearing, position.tilt, position.zoom, position.padding);
    }
}
