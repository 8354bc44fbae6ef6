/*
 * Fills the roadDbService field of a RoadDbDownloaderService from an injected provider. Each
 * injectMembers call takes one RoadDbService from the provider and assigns it through the static
 * injectRoadDbService. That method can also be used on its own with a ready service, and it needs
 * the field to be reachable from this package.
 */
package no.qualebex.collectorpro.domain.datasync.nvdb;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.network.retrofit.roaddb.RoadDbService;

public final class RoadDbDownloaderService_MembersInjector implements MembersInjector<RoadDbDownloaderService> {
  private final Provider<RoadDbService> roadDbServiceProvider;

  public RoadDbDownloaderService_MembersInjector(Provider<RoadDbService> roadDbServiceProvider) {
    this.roadDbServiceProvider = roadDbServiceProvider;
  }

  public static MembersInjector<RoadDbDownloaderService> create(
      Provider<RoadDbService> roadDbServiceProvider) {
    return new RoadDbDownloaderService_MembersInjector(roadDbServiceProvider);
  }

  @Override
  public void injectMembers(RoadDbDownloaderService instance) {
    injectRoadDbService(instance, roadDbServiceProvider.get());
  }

  public static void injectRoadDbService(RoadDbDownloaderService instance,
      RoadDbService roadDbService) {
    instance.roadDbService = roadDbService;
  }
}
