/*
 * Declares the hook through which a LoginActivity receives its injected fields.
 */
package no.qualebex.collectorpro.ui.login;

public interface LoginActivity_GeneratedInjector {
  void injectLoginActivity(LoginActivity loginActivity);
}
