/*
 * Declares the single method that injects dependencies into WorkOrderListActivity.
 */
package no.qualebex.collectorpro.ui.workorder;

public interface WorkOrderListActivity_GeneratedInjector {
  void injectWorkOrderListActivity(WorkOrderListActivity workOrderListActivity);
}
