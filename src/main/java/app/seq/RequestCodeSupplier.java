/*
 * Supplies random request codes drawn from one Random that all instances share.
 */
package app.seq;

import java.util.Random;
import java.util.function.Supplier;

/**
 * Draws a random request code of at least 0x10000, so registry codes stay clear of the small
 * codes the app passes to requestPermissions and startActivityForResult itself.
 */
public final class RequestCodeSupplier implements Supplier<Integer> {
    private static final Random RANDOM = new Random();

    @Override
    public Integer get() {
        // The bound leaves 0 to MAX_VALUE - 0x10000, so adding 0x10000 yields 65536 up to
        // Integer.MAX_VALUE with no overflow.
        return RANDOM.nextInt(Integer.MAX_VALUE - 0x10000 + 1) + 0x10000;
    }
}
