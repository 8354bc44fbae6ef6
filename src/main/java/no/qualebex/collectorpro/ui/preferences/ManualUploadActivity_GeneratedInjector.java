/*
 * Declares one method that takes a ManualUploadActivity and injects its dependencies.
 */
package no.qualebex.collectorpro.ui.preferences;

public interface ManualUploadActivity_GeneratedInjector {
  void injectManualUploadActivity(ManualUploadActivity manualUploadActivity);
}
