package com.github.gcacace.signaturepad;

/**
 * Data-binding variable ids; the same values as no.qualebex.collectorpro.BR.
 */
public class BR {
    public static final int _all = 0;
    public static final int attachmentFile = 1;
    public static final int dataLookup = 2;
    public static final int nvdbItem = 3;
    public static final int objectDbItem = 4;
    public static final int pauseTimeItem = 5;
}
