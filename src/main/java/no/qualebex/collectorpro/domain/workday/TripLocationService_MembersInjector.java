/*
 * Fills a TripLocationService's trip service and work-order uploader fields with Dagger. Providers
 * are kept at construction, and injectMembers reads one value from each and assigns it through the
 * static setters.
 */
package no.qualebex.collectorpro.domain.workday;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader;
import no.qualebex.collectorpro.domain.network.retrofit.trip.TripService;

public final class TripLocationService_MembersInjector implements MembersInjector<TripLocationService> {
  private final Provider<TripService> tripServiceProvider;

  private final Provider<WorkOrderUploader> workOrderUploaderProvider;

  public TripLocationService_MembersInjector(Provider<TripService> tripServiceProvider,
      Provider<WorkOrderUploader> workOrderUploaderProvider) {
    this.tripServiceProvider = tripServiceProvider;
    this.workOrderUploaderProvider = workOrderUploaderProvider;
  }

  public static MembersInjector<TripLocationService> create(
      Provider<TripService> tripServiceProvider,
      Provider<WorkOrderUploader> workOrderUploaderProvider) {
    return new TripLocationService_MembersInjector(tripServiceProvider, workOrderUploaderProvider);
  }

  /**
   * Runs in fixed order, trip service then work-order uploader, calling get() on each Provider
   * every time it injects.
   */
  @Override
  public void injectMembers(TripLocationService instance) {
    injectTripService(instance, tripServiceProvider.get());
    injectWorkOrderUploader(instance, workOrderUploaderProvider.get());
  }

  /**
   * Both setters assign fields directly, so those fields must not be private in
   * TripLocationService.
   */
  public static void injectTripService(TripLocationService instance, TripService tripService) {
    instance.tripService = tripService;
  }

  public static void injectWorkOrderUploader(TripLocationService instance,
      WorkOrderUploader workOrderUploader) {
    instance.workOrderUploader = workOrderUploader;
  }
}
