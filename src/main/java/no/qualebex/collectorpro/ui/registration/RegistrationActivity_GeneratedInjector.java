/*
 * Declares one method that takes a RegistrationActivity and injects its dependencies.
 */
package no.qualebex.collectorpro.ui.registration;

public interface RegistrationActivity_GeneratedInjector {
  void injectRegistrationActivity(RegistrationActivity registrationActivity);
}
