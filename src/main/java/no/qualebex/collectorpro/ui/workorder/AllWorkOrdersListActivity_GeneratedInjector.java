/*
 * Declares the single method that injects dependencies into AllWorkOrdersListActivity.
 */
package no.qualebex.collectorpro.ui.workorder;

public interface AllWorkOrdersListActivity_GeneratedInjector {
  void injectAllWorkOrdersListActivity(AllWorkOrdersListActivity allWorkOrdersListActivity);
}
