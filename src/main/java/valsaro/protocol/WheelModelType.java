/*
 * Lists known models, each with a display label. UNKNOWN carries a null label, so callers of
 * label() must allow for null.
 */
package valsaro.protocol;

/**
 * InMotion V2 model, as far as it is known.
 */
public enum WheelModelType {
    UNKNOWN(null),
    P6("InMotion P6");

    private final String label;

    WheelModelType(String label) {
        this.label = label;
    }

    /**
     * Display name, or null when the model is not known.
     */
    public final String label() {
        return label;
    }
}
