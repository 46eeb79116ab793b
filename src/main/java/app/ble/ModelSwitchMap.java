/*
 * Lookup table from each WheelModel ordinal to a fixed case number, KINGSONG 1 through VALSARO_Z
 * 8, for switches over the enum; ordinals not listed keep the default 0.
 */
package app.ble;

public abstract class ModelSwitchMap {
    /**
     * Sized from values() so any ordinal is in range.
     */
    public static final int[] $SwitchMap$app$ble$WheelModel = new int[WheelModel.values().length];

    static {
        try {
            // Each assignment sits in its own try, so a constant missing at run time only leaves
            // its slot at 0 instead of failing the whole initialiser.
            $SwitchMap$app$ble$WheelModel[WheelModel.KINGSONG.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$app$ble$WheelModel[WheelModel.GOTWAY.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$app$ble$WheelModel[WheelModel.GOTWAY_VIRTUAL.ordinal()] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$app$ble$WheelModel[WheelModel.VETERAN.ordinal()] = 4;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$app$ble$WheelModel[WheelModel.INMOTION.ordinal()] = 5;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$app$ble$WheelModel[WheelModel.INMOTION_V2.ordinal()] = 6;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$app$ble$WheelModel[WheelModel.VALSARO.ordinal()] = 7;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$app$ble$WheelModel[WheelModel.VALSARO_Z.ordinal()] = 8;
        } catch (NoSuchFieldError unused) {
        }
    }
}
