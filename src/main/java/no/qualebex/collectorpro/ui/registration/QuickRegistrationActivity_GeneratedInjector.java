/*
 * Declares one method that takes a QuickRegistrationActivity and injects its dependencies.
 */
package no.qualebex.collectorpro.ui.registration;

public interface QuickRegistrationActivity_GeneratedInjector {
  void injectQuickRegistrationActivity(QuickRegistrationActivity quickRegistrationActivity);
}
