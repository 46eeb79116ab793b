/*
 * Iterable whose iterators pull values from the supplier one at a time. hasNext fetches and caches
 * the next value, and next hands it out and clears the cache. Each call to iterator starts its own
 * iteration over the same supplier. That iteration stops for good at the first null the supplier
 * returns.
 */
package app.gen;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Supplier;

/**
 * A lazy sequence whose elements come from a supplier and that ends at the first null. kind 1:
 * every element, the first included, is a fresh value of the supplier.
 */
public final class GeneratedSequence implements Iterable<Object> {
    public final int kind;
    public final Supplier<?> supplier;

    public GeneratedSequence(int kind, Supplier<?> supplier) {
        this.kind = kind;
        this.supplier = supplier;
    }

    @Override
    public Iterator<Object> iterator() {
        return new Iterator<Object>() {
            private Object next;
            private boolean ended;

            @Override
            public boolean hasNext() {
                // Fetches only when nothing is cached and the end has not been seen, so repeated
                // hasNext calls never use up extra supplier values.
                if (next == null && !ended) {
                    switch (kind) {
                        case 1:
                            next = supplier.get();
                            break;
                        default:
                            // Any kind other than 1 fails here on the first hasNext, not when the
                            // sequence is constructed.
                            throw new IllegalStateException("kind " + kind);
                    }
                    // Once the supplier yields null, ended stays true and this iterator never
                    // calls the supplier again.
                    ended = next == null;
                }
                return next != null;
            }

            @Override
            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Object value = next;
                // Clearing the cache makes the next hasNext fetch a fresh value instead of
                // returning the same one twice.
                next = null;
                return value;
            }
        };
    }
}
