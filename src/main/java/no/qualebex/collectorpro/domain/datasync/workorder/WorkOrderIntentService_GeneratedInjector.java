/*
 * Declares the hook through which a WorkOrderIntentService receives its injected fields.
 */
package no.qualebex.collectorpro.domain.datasync.workorder;

public interface WorkOrderIntentService_GeneratedInjector {
  void injectWorkOrderIntentService(WorkOrderIntentService workOrderIntentService);
}
