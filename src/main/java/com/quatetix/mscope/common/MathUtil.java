package com.quatetix.mscope.common;

public class MathUtil {

    /**
     * Division that rounds up, for positive operands: 1000 / 256 gives 4.
     */
    public static int ceilDiv(int dividend, int divisor) {
        // A zero divisor throws ArithmeticException, and a dividend of 0 gives 0.
        return (dividend + divisor - 1) / divisor;
    }
}
