/*
 * Declares the one method that injects dependencies into a RoadDbDownloaderService instance.
 */
package no.qualebex.collectorpro.domain.datasync.nvdb;

public interface RoadDbDownloaderService_GeneratedInjector {
  void injectRoadDbDownloaderService(RoadDbDownloaderService roadDbDownloaderService);
}
