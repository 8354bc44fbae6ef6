/*
 * Fills three fields of a SearchDatafieldActivity: a status uploader, a work order uploader and a
 * price service. The three providers are taken at construction and kept in final fields. Each
 * injectMembers call draws one value from each provider and hands it to the matching static
 * setter. The setters assign fields directly and can also be called alone, so code holding an
 * instance can set one dependency without the others.
 */
package no.qualebex.collectorpro.ui.map.lookups;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader;
import no.qualebex.collectorpro.domain.network.retrofit.price.PriceService;

public final class SearchDatafieldActivity_MembersInjector implements MembersInjector<SearchDatafieldActivity> {
  private final Provider<StatusUploader> statusUploaderProvider;

  private final Provider<WorkOrderUploader> workOrderUploaderProvider;

  private final Provider<PriceService> priceServiceProvider;

  public SearchDatafieldActivity_MembersInjector(Provider<StatusUploader> statusUploaderProvider,
      Provider<WorkOrderUploader> workOrderUploaderProvider,
      Provider<PriceService> priceServiceProvider) {
    this.statusUploaderProvider = statusUploaderProvider;
    this.workOrderUploaderProvider = workOrderUploaderProvider;
    this.priceServiceProvider = priceServiceProvider;
  }

  /**
   * Static factory that only forwards its three providers, in order, to the constructor.
   */
  public static MembersInjector<SearchDatafieldActivity> create(
      Provider<StatusUploader> statusUploaderProvider,
      Provider<WorkOrderUploader> workOrderUploaderProvider,
      Provider<PriceService> priceServiceProvider) {
    return new SearchDatafieldActivity_MembersInjector(statusUploaderProvider, workOrderUploaderProvider, priceServiceProvider);
  }

  @Override
  public void injectMembers(SearchDatafieldActivity instance) {
    // Draws the providers in a fixed order of status uploader, work order uploader, then price
    // service. A throw from any get() stops the sequence and leaves the later fields untouched.
    injectStatusUploader(instance, statusUploaderProvider.get());
    injectWorkOrderUploader(instance, workOrderUploaderProvider.get());
    injectPriceService(instance, priceServiceProvider.get());
  }

  public static void injectStatusUploader(SearchDatafieldActivity instance,
      StatusUploader statusUploader) {
    // Overwrites any earlier value with no null check; the other two setters behave the same way.
    instance.statusUploader = statusUploader;
  }

  public static void injectWorkOrderUploader(SearchDatafieldActivity instance,
      WorkOrderUploader workOrderUploader) {
    instance.workOrderUploader = workOrderUploader;
  }

  public static void injectPriceService(SearchDatafieldActivity instance,
      PriceService priceService) {
    instance.priceService = priceService;
  }
}
