/*
 * Declares an empty final class with no members or behavior.
 */
package no.qualebex.collectorpro;

public final class App_ComponentTreeDeps {
}
