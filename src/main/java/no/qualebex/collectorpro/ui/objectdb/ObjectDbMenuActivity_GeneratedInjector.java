/*
 * Declares the hook through which an ObjectDbMenuActivity receives its injected fields.
 */
package no.qualebex.collectorpro.ui.objectdb;

public interface ObjectDbMenuActivity_GeneratedInjector {
  void injectObjectDbMenuActivity(ObjectDbMenuActivity objectDbMenuActivity);
}
