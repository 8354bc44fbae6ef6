/*
 * Declares the single method that injects dependencies into WorkOrderActivity.
 */
package no.qualebex.collectorpro.ui.workorder;

public interface WorkOrderActivity_GeneratedInjector {
  void injectWorkOrderActivity(WorkOrderActivity workOrderActivity);
}
