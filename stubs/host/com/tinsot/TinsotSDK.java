package com.tinsot;

/**
 * Stand-in for another vendor's SDK (Tinsot), NOT the real one: {@link #init()} does nothing but count
 * that it was called.
 */
public class TinsotSDK {

    private static int initCalls;

    public static void init() {
        initCalls++;
    }

    public static int getInitCalls() {
        return initCalls;
    }
}
