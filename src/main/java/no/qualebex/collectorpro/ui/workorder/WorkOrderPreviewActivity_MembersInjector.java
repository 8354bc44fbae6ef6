/*
 * Fills three fields of a WorkOrderPreviewActivity: the status uploader, the work order uploader
 * and the price service. The providers are captured at construction. Each injectMembers call pulls
 * one value from every provider and hands it to a static setter that assigns the field directly.
 * Unlike the WorkOrderActivity injector, this one sets no object database update handler.
 */
package no.qualebex.collectorpro.ui.workorder;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader;
import no.qualebex.collectorpro.domain.network.retrofit.price.PriceService;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class WorkOrderPreviewActivity_MembersInjector implements MembersInjector<WorkOrderPreviewActivity> {
  private final Provider<StatusUploader> statusUploaderProvider;

  private final Provider<WorkOrderUploader> workOrderUploaderProvider;

  private final Provider<PriceService> priceServiceProvider;

  // Stores the providers without calling them, so no dependency is resolved until injection.
  public WorkOrderPreviewActivity_MembersInjector(Provider<StatusUploader> statusUploaderProvider,
      Provider<WorkOrderUploader> workOrderUploaderProvider,
      Provider<PriceService> priceServiceProvider) {
    this.statusUploaderProvider = statusUploaderProvider;
    this.workOrderUploaderProvider = workOrderUploaderProvider;
    this.priceServiceProvider = priceServiceProvider;
  }

  public static MembersInjector<WorkOrderPreviewActivity> create(
      Provider<StatusUploader> statusUploaderProvider,
      Provider<WorkOrderUploader> workOrderUploaderProvider,
      Provider<PriceService> priceServiceProvider) {
    // The argument order differs from the WorkOrderActivity injector, but the distinct provider
    // types keep a swap from compiling.
    return new WorkOrderPreviewActivity_MembersInjector(statusUploaderProvider, workOrderUploaderProvider, priceServiceProvider);
  }

  @Override
  public void injectMembers(WorkOrderPreviewActivity instance) {
    injectStatusUploader(instance, statusUploaderProvider.get());
    injectWorkOrderUploader(instance, workOrderUploaderProvider.get());
    injectPriceService(instance, priceServiceProvider.get());
  }

  // Each setter writes one package-visible field and leaves the others as they were.
  public static void injectStatusUploader(WorkOrderPreviewActivity instance,
      StatusUploader statusUploader) {
    instance.statusUploader = statusUploader;
  }

  public static void injectWorkOrderUploader(WorkOrderPreviewActivity instance,
      WorkOrderUploader workOrderUploader) {
    instance.workOrderUploader = workOrderUploader;
  }

  public static void injectPriceService(WorkOrderPreviewActivity instance,
      PriceService priceService) {
    instance.priceService = priceService;
  }
}
