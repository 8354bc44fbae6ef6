/*
 * Declares the hook through which a component injects a WorkerActivitiesActivity instance.
 */
package no.qualebex.collectorpro.ui.workeractivities;

public interface WorkerActivitiesActivity_GeneratedInjector {
  void injectWorkerActivitiesActivity(WorkerActivitiesActivity workerActivitiesActivity);
}
