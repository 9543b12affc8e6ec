package com.ellelin.xpress.mosjvm;

/**
 * Methods that the tests call the way the host calls Java.
 */
public class CallTargets {
    public static int sum(int... xs) {
        int sum = 0;
        for (int x : xs) {
            sum += x;
        }
        return sum;
    }

    /** Sleeps, once it has said on System.out that it started */
    public static void sleep(int millis) throws InterruptedException {
        System.out.println("sleeping");
        Thread.sleep(millis);
    }

    /** Runs for the given time, whatever interrupts it */
    public static void busy(int millis) {
        final long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
                // keeps running
            }
        }
    }

    public static void fail() {
        throw new IllegalStateException("boom");
    }
}
