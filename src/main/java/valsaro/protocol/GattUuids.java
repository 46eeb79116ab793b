/*
 * Holds the fixed UUIDs used to find each wheel's service and its notify and write
 * characteristics, all built once when the class loads. Each one is a short hex prefix joined to
 * one of two shared suffixes. A malformed string would make UUID.fromString fail during class
 * initialisation. Several names share one value, so a service UUID does not always tell which
 * protocol a wheel speaks.
 */
package valsaro.protocol;

import java.util.UUID;

/**
 * GATT services and characteristics of the supported wheels. READ is the characteristic the app
 * is notified on and WRITE the one it writes to.
 */
public final class GattUuids {
    /**
     * Suffix shared by the 6e40000x UUIDs below.
     */
    private static final String NORDIC = "-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * Tail of the standard Bluetooth base UUID, so 0000fff0 + BASE is the full form of the 16-bit
     * UUID fff0.
     */
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";

    public static final UUID VALSARO_SERVICE = UUID.fromString("6e400001" + NORDIC);
    public static final UUID VALSARO_WRITE = UUID.fromString("6e400002" + NORDIC);
    public static final UUID VALSARO_READ = UUID.fromString("6e400003" + NORDIC);

    public static final UUID VALSARO_Z_SERVICE = UUID.fromString("0000fff0" + BASE);
    public static final UUID VALSARO_Z_WRITE = UUID.fromString("0000fff2" + BASE);
    public static final UUID VALSARO_Z_READ = UUID.fromString("0000fff1" + BASE);

    public static final UUID GOTWAY_SERVICE = UUID.fromString("0000ffe0" + BASE);
    public static final UUID GOTWAY_CHARACTERISTIC = UUID.fromString("0000ffe1" + BASE);
    /**
     * Same objects as the GOTWAY constants, so both names always refer to one service and
     * characteristic.
     */
    public static final UUID KINGSONG_SERVICE = GOTWAY_SERVICE;
    public static final UUID KINGSONG_CHARACTERISTIC = GOTWAY_CHARACTERISTIC;

    /**
     * Equal in value to GOTWAY_SERVICE; UUID.equals compares values, so either constant matches
     * the same service.
     */
    public static final UUID INMOTION_SERVICE_1 = UUID.fromString("0000ffe0" + BASE);
    public static final UUID INMOTION_CHARACTERISTIC_1 = UUID.fromString("0000ffe4" + BASE);
    public static final UUID INMOTION_SERVICE_2 = UUID.fromString("0000ffe5" + BASE);
    public static final UUID INMOTION_CHARACTERISTIC_2 = UUID.fromString("0000ffe9" + BASE);

    /**
     * Same values as the VALSARO constants above.
     */
    public static final UUID INMOTION_V2_SERVICE = UUID.fromString("6e400001" + NORDIC);
    public static final UUID INMOTION_V2_READ = UUID.fromString("6e400003" + NORDIC);
    public static final UUID INMOTION_V2_WRITE = UUID.fromString("6e400002" + NORDIC);

    /**
     * The class holds only constants and is never instantiated.
     */
    private GattUuids() {
    }
}
