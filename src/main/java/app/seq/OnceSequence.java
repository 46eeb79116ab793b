/*
 * Single-use adapter that keeps an Iterable in an AtomicReference, which the first iterator call
 * empties.
 */
package app.seq;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Wraps a sequence so that it can be iterated only once; a second iterator() throws.
 */
public final class OnceSequence implements Iterable<Object> {
    public final AtomicReference<Iterable<?>> source;

    public OnceSequence(Iterable<?> source) {
        this.source = new AtomicReference<>(source);
    }

    @Override
    public Iterator<Object> iterator() {
        // getAndSet empties the reference in one atomic step, so when two threads call at once
        // only one gets the sequence, and the wrapper no longer holds it.
        Iterable<?> sequence = source.getAndSet(null);
        if (sequence == null) {
            throw new IllegalStateException("This sequence can be consumed only once.");
        }
        return (Iterator<Object>) sequence.iterator();
    }
}
