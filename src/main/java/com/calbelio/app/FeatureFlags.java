/*
 * Holds feature switches and numeric codes as boxed Boolean and Integer constants that other code
 * reads statically.
 */
package com.calbelio.app;

public final class FeatureFlags {

    public static final Boolean ECarX = true;
    /**
     * Follows ECarX; both hold the same Boolean object.
     */
    public static final Boolean UsbReceiver = ECarX;
    public static final Integer codeValue118 = 118;
    public static final Boolean disabled = false;
    public static final Integer codeValueTwo = 2;
    /**
     * This value is outside the cached Integer range (-128 to 127), so compare it with equals or
     * after unboxing, not ==.
     */
    public static final Integer codeValue42149 = 42149;
    public static final Integer codeValue1317 = 1317;
}
