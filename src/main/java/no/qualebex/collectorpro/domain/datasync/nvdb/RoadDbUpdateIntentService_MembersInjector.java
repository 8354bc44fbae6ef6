/*
 * Fills the countyService field of a RoadDbUpdateIntentService from an injected provider. Each
 * injectMembers call takes one CountyService from the provider and assigns it through the static
 * injectCountyService. That method can also be called directly with a ready service, and it writes
 * the field directly, so the field must be reachable from this package.
 */
package no.qualebex.collectorpro.domain.datasync.nvdb;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.network.retrofit.county.CountyService;

public final class RoadDbUpdateIntentService_MembersInjector implements MembersInjector<RoadDbUpdateIntentService> {
  private final Provider<CountyService> countyServiceProvider;

  public RoadDbUpdateIntentService_MembersInjector(
      Provider<CountyService> countyServiceProvider) {
    this.countyServiceProvider = countyServiceProvider;
  }

  public static MembersInjector<RoadDbUpdateIntentService> create(
      Provider<CountyService> countyServiceProvider) {
    return new RoadDbUpdateIntentService_MembersInjector(countyServiceProvider);
  }

  @Override
  public void injectMembers(RoadDbUpdateIntentService instance) {
    injectCountyService(instance, countyServiceProvider.get());
  }

  public static void injectCountyService(RoadDbUpdateIntentService instance,
      CountyService countyService) {
    instance.countyService = countyService;
  }
}
