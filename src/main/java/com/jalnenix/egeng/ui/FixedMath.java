package com.jalnenix.egeng.ui;

public final class FixedMath {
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
        if (num >= 0) {
            return (int) isqrt((long) num << 16);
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
