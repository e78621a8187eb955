/*
 * Adapts a java.util.Random that subclasses supply through getRandom to Kotlin's Random by
 * forwarding both nextInt calls to it.
 */
package random;

import java.util.Random;

public abstract class RandomBase extends kotlin.random.Random {
    @Override
    public int nextInt() {
        return getRandom().nextInt();
    }

    @Override
    public int nextInt(int bound) {
        return getRandom().nextInt(bound);
    }

    public abstract Random getRandom();
}
