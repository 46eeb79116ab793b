/*
 * Plain holder of an owner, two arguments and a kind number; the code that reads kind decides what
 * the other fields mean.
 */
package listeners;

/** Listener of a surface request, chosen by kind: 3 transformation info, 4 surface result. */
public final class RequestListener {
    public final Object owner;
    public final Object first;
    public final Object second;
    public final int kind;

    public RequestListener(Object owner, Object first, Object second, int kind) {
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }
}
