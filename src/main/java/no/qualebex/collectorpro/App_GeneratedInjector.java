/*
 * Declares the inject method that SingletonC exposes for the App instance.
 */
package no.qualebex.collectorpro;

public interface App_GeneratedInjector {
    void injectApp(App app);
}
