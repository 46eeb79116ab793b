package functions;

/** A function of one value (Kotlin's Function1, androidx's Function). */
public interface ValueTransform {
    Object invoke(Object input);
}
