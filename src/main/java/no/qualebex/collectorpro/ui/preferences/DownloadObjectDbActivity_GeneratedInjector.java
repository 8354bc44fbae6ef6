/*
 * Declares one method that takes a DownloadObjectDbActivity and injects its dependencies.
 */
package no.qualebex.collectorpro.ui.preferences;

public interface DownloadObjectDbActivity_GeneratedInjector {
  void injectDownloadObjectDbActivity(DownloadObjectDbActivity downloadObjectDbActivity);
}
