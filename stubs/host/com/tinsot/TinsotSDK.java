package com.tinsot;

/**
 * Stand-in for another vendor's SDK (Tinsot), NOT the real one: {@link #init()} does nothing.
 */
public class TinsotSDK {

    public static void init() {
    }
}
