/*
 * Sets the mapService field of a MapActivity. A single stored provider is queried on each
 * injectMembers call, and the result goes through the static setter that writes the field.
 */
package no.qualebex.collectorpro.ui.map;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.network.retrofit.map.MapService;

public final class MapActivity_MembersInjector implements MembersInjector<MapActivity> {
  private final Provider<MapService> mapServiceProvider;

  public MapActivity_MembersInjector(Provider<MapService> mapServiceProvider) {
    this.mapServiceProvider = mapServiceProvider;
  }

  public static MembersInjector<MapActivity> create(Provider<MapService> mapServiceProvider) {
    return new MapActivity_MembersInjector(mapServiceProvider);
  }

  @Override
  public void injectMembers(MapActivity instance) {
    // One get() per injection, so injecting the same activity twice replaces its map service with
    // whatever the provider returns the second time.
    injectMapService(instance, mapServiceProvider.get());
  }

  public static void injectMapService(MapActivity instance, MapService mapService) {
    instance.mapService = mapService;
  }
}
