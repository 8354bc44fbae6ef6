/*
 * Holds data-binding variable ids as int constants 0 to 5, with _all as 0; the signaturepad BR
 * repeats the same values.
 */
package no.qualebex.collectorpro;

public class BR {
    public static final int _all = 0;
    public static final int attachmentFile = 1;
    public static final int dataLookup = 2;
    public static final int nvdbItem = 3;
    public static final int objectDbItem = 4;
    public static final int pauseTimeItem = 5;
}
