/*
 * Declares the hook through which a component injects a WorkerActivityDisplayActivity instance.
 */
package no.qualebex.collectorpro.ui.workeractivities;

public interface WorkerActivityDisplayActivity_GeneratedInjector {
  void injectWorkerActivityDisplayActivity(
      WorkerActivityDisplayActivity workerActivityDisplayActivity);
}
