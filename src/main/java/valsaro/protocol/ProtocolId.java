/*
 * The constants carry no data; GotwayVirtualProtocol assigns them to
 * AppConfig.instance.protocolType.
 */
package valsaro.protocol;

/**
 * Wire protocol of a wheel. The config's protocolType holds the one in use; a decoder that finds
 * another one on the wire (Begode or Veteran behind GOTWAY_VIRTUAL) sets it there.
 */
public enum ProtocolId {
    Unknown,
    KINGSONG,
    GOTWAY,
    GOTWAY_VIRTUAL,
    VETERAN,
    VALSARO,
    VALSARO_Z,
    INMOTION,
    INMOTION_V2
}
