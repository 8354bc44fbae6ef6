/*
 * Declares an empty public class with only Java's implicit default constructor.
 */
package no.qualebex.collectorpro;

public class DataBindingTriggerClass {
}
