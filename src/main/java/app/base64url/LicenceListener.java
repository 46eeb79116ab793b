package app.base64url;

/**
 * Listener for licence decision changes, kept by LicenceManager. No class implements it.
 */
public interface LicenceListener {
}
