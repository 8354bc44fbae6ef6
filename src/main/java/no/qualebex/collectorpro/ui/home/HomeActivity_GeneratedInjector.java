/*
 * Declares the hook through which a HomeActivity receives its injected fields.
 */
package no.qualebex.collectorpro.ui.home;

public interface HomeActivity_GeneratedInjector {
  void injectHomeActivity(HomeActivity homeActivity);
}
