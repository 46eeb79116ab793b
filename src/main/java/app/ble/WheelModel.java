/*
 * Lists the wheel models the connector tells apart, each pairing a display label with a protocol
 * identifier, and maps a raw name string onto one of them; the connector starts at UNKNOWN and
 * switches on these constants when sending init.
 */
package app.ble;

import valsaro.protocol.ProtocolId;

public enum WheelModel {
    UNKNOWN("Unknown", ProtocolId.Unknown),
    KINGSONG("KingSong", ProtocolId.KINGSONG),
    GOTWAY("Begode", ProtocolId.GOTWAY),
    GOTWAY_VIRTUAL("Begode/Veteran", ProtocolId.GOTWAY_VIRTUAL),
    VETERAN("Veteran", ProtocolId.VETERAN),
    VALSARO("Valsaro", ProtocolId.VALSARO),
    VALSARO_Z("Valsaro Z", ProtocolId.VALSARO_Z),
    INMOTION("InMotion", ProtocolId.INMOTION),
    INMOTION_V2("InMotion V2", ProtocolId.INMOTION_V2);

    public final String label;
    public final ProtocolId protocolId;

    WheelModel(String label, ProtocolId protocolId) {
        this.label = label;
        this.protocolId = protocolId;
    }

    /**
     * Trims and lowercases with the default locale, then matches exact strings only. The plain
     * model's lowercase name returns its _VIRTUAL constant, so no input maps to the plain one, and
     * null or unlisted names give UNKNOWN.
     */
    public static WheelModel fromName(String rawName) {
        if (rawName == null) {
            return UNKNOWN;
        }
        String normalized = rawName.trim().toLowerCase();
        if ("kingsong".equals(normalized)) return KINGSONG;
        if ("gotway".equals(normalized)) return GOTWAY_VIRTUAL;
        if ("veteran".equals(normalized)) return VETERAN;
        if ("valsaro".equals(normalized)) return VALSARO;
        if ("valsaro_z".equals(normalized)) return VALSARO_Z;
        if ("inmotion".equals(normalized)) return INMOTION;
        if ("inmotion_v2".equals(normalized)) return INMOTION_V2;
        return UNKNOWN;
    }
}
