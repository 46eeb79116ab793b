/*
 * One shared mutable mode object. current and DEFAULT are the same instance, so a write through
 * either shows in both, and value stays null until set.
 */
package app.config;

/**
 * Headlight mode of the connected wheel. setLight writes current (value "1"/"0" for the models
 * with a light mode); telemetry reads it while no override is set.
 */
public final class Mode {
    public static final Mode DEFAULT = new Mode();
    public static final Mode current = DEFAULT;

    public boolean enabled;
    public String value;
}
