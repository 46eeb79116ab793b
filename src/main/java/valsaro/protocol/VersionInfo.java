/*
 * Carries a firmware version string from ValsaroDecoder into AppConfig.firmwareVersion; toString
 * shows it in quotes.
 */
package valsaro.protocol;

public final class VersionInfo extends ScooterReading {
    public final String version;

    public VersionInfo(String version) {
        this.version = version;
    }

    @Override
    public final String toString() {
        return text.BuilderEnd.finish(new StringBuilder("Infos{version='"), version, "'}");
    }
}
