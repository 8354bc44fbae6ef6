/*
 * Declares the one method that injects dependencies into a RoadDbUpdateIntentService instance.
 */
package no.qualebex.collectorpro.domain.datasync.nvdb;

public interface RoadDbUpdateIntentService_GeneratedInjector {
  void injectRoadDbUpdateIntentService(RoadDbUpdateIntentService roadDbUpdateIntentService);
}
