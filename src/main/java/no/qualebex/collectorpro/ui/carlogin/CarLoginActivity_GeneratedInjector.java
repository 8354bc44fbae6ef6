/*
 * Declares the one method that supplies a CarLoginActivity's injected fields.
 */
package no.qualebex.collectorpro.ui.carlogin;

public interface CarLoginActivity_GeneratedInjector {
  void injectCarLoginActivity(CarLoginActivity carLoginActivity);
}
