/*
 * Plain mutable holder with public fields and no logic; the cell array's size never changes, and
 * cellCount marks how much of it is filled.
 */
package valsaro.protocol;

/**
 * One battery pack of a Valsaro Z, as its BMS reports it.
 */
public final class BatteryData {
    /**
     * Cell voltages in volts; only the first cellCount are in use.
     */
    public final double[] cellVoltages = new double[16];
    public int cellCount;
    public double minCellVoltage;
    public double maxCellVoltage;
    public int cycles;
    public int current;
    public String serialNumber = "";
    public String firmwareVersion = "";
    public int capacity;
}
