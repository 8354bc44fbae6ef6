/*
 * Declares the single method that injects dependencies into WorkOrderPreviewActivity.
 */
package no.qualebex.collectorpro.ui.workorder;

public interface WorkOrderPreviewActivity_GeneratedInjector {
  void injectWorkOrderPreviewActivity(WorkOrderPreviewActivity workOrderPreviewActivity);
}
