/*
 * Single-method contract that maps one untyped value to another untyped result.
 */
package functions;

/**
 * One-argument function (Kotlin Function1), used by LicenceApi.appendValue.
 */
public interface ValueTransform {
    Object invoke(Object value);
}
