package app.util;

import java.util.Random;

/**
 * Draws random whole numbers from an inclusive range, sharing one Random instance.
 */
public class RandomUtils {
    private static final Random RANDOM = new Random();

    /**
     * min 到 max 之间(含两端)的随机整数
     */
    public static int nextInt(int min, int max) {
        // Example: nextInt(3, 5) draws 0 to 2 and adds 3; max less than min makes Random.nextInt
        // throw.
        return min + RANDOM.nextInt(max - min + 1);
    }
}
