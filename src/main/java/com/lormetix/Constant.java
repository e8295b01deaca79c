package com.lormetix;

/**
 * Key names for the user limit, user count, intervals and message values.
 */
public class Constant {
    public static final String MAX_USER = "maxUser";

    public static final String TOTAL_USER = "totalUser";

    public static final String INTERVALS = "intervals";

    public static final String MESSAGE = "message";
}
