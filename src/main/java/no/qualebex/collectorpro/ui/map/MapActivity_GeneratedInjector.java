/*
 * Declares the hook through which a MapActivity receives its injected fields.
 */
package no.qualebex.collectorpro.ui.map;

public interface MapActivity_GeneratedInjector {
  void injectMapActivity(MapActivity mapActivity);
}
