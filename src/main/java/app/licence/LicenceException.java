/*
 * Abstract unchecked exception base with no members of its own.
 */
package app.licence;

public abstract class LicenceException extends RuntimeException {}
