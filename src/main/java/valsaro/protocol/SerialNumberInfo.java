/*
 * Carries a serial number string from ValsaroDecoder to AppConfig, where it becomes part of the
 * scooter name.
 */
package valsaro.protocol;

public final class SerialNumberInfo extends ScooterReading {
    public final String serialNumber;

    public SerialNumberInfo(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public final String toString() {
        return text.BuilderEnd.finish(new StringBuilder("Infos{serialNumber='"), serialNumber, "'}");
    }
}
