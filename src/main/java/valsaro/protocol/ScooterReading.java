/*
 * Plain mutable holder of one reading's numbers, with no checks or logic; the empty constructor
 * leaves every field zero.
 */
package valsaro.protocol;

/**
 * One decoded Valsaro live reading; SerialNumberInfo and VersionInfo carry text instead.
 */
public class ScooterReading {
    public int voltage;
    public int current;
    public int speed;
    public int amperage;
    public int power;
    public int tripSeconds;
    public int odometer;

    public ScooterReading() {
    }

    /**
     * All seven arguments are ints, so passing them out of order still compiles; keep the order of
     * the fields above.
     */
    public ScooterReading(int voltage, int current, int speed, int amperage, int power, int tripSeconds, int odometer) {
        this.voltage = voltage;
        this.current = current;
        this.speed = speed;
        this.amperage = amperage;
        this.power = power;
        this.tripSeconds = tripSeconds;
        this.odometer = odometer;
    }
}
