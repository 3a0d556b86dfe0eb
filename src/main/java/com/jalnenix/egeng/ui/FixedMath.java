package com.jalnenix.egeng.ui;

public final class FixedMath {
    // Angles run 2048 to a turn and values are 16.16 (65536 is 1.0). The table holds the cosine of
    // each angle, so sin(0) is 1.0 and cos(0) is 0, the phase the callers are written for:
    // Perspective's front slot is at angle 0 and SlideTransition's turns end at 512 on the whole
    // screen.
    private static final int[] sinTable;

    static {
        sinTable = new int[2048];
        sinTable[0] = 1073741824;
        sinTable[1] = 1073736771;

        for (int i = 2; i <= 1024; ++i) {
            sinTable[i] = (int) ((long) sinTable[1] * (long) sinTable[i - 1] >> 29) - sinTable[i - 2];
        }

        for (int i = 1; i < 1024; ++i) {
            sinTable[i + 1024] = sinTable[1024 - i];
        }

        for (int i = 0; i < 2048; ++i) {
            sinTable[i] >>= 14;
        }
    }

    private FixedMath() {
    }

    public static final int cos(int angle) {
        return sin(angle - 512);
    }

    public static final int sin(int angle) {
        return sinTable[angle & 2047];
    }

    public static final int tan(int angle) {
        return (int) (((long) cos(angle) << 16) / (long) sin(angle));
    }

    public static final int sqrt(int num) {
        if (num > 0) {
            return (int) isqrt((long) num << 16);
        } else if (num == 0) {
            return 0;
        } else {
            throw new ArithmeticException();
        }
    }

    private static final long isqrt(long num) {
        long root = 1L;

        while (true) {
            long next = root + (num / root) >> 1;
            if (next == root || next == root + 1L) {
                return next;
            }

            root = next;
        }
    }
}
