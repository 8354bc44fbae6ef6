/*
 * Fills four dependency fields of a WorkOrderActivity: the work order uploader, the status
 * uploader, the price service and the object database update handler. The providers are stored
 * when the injector is built. Each injectMembers call takes one value from every provider and
 * writes it into the matching field through a static setter. A setter can also be called on its
 * own to set one field and leave the others untouched.
 */
package no.qualebex.collectorpro.ui.workorder;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.datasync.objectdb.ObjectDatabaseUpdateHandler;
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader;
import no.qualebex.collectorpro.domain.network.retrofit.price.PriceService;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class WorkOrderActivity_MembersInjector implements MembersInjector<WorkOrderActivity> {
  // Providers are kept instead of values, so nothing is looked up until injectMembers runs.
  private final Provider<WorkOrderUploader> workOrderUploaderProvider;

  private final Provider<StatusUploader> statusUploaderProvider;

  private final Provider<PriceService> priceServiceProvider;

  private final Provider<ObjectDatabaseUpdateHandler> objectDatabaseUpdateHandlerProvider;

  // Only stores the providers and calls none of them, so building the injector triggers no
  // lookups.
  public WorkOrderActivity_MembersInjector(
      Provider<WorkOrderUploader> workOrderUploaderProvider,
      Provider<StatusUploader> statusUploaderProvider, Provider<PriceService> priceServiceProvider,
      Provider<ObjectDatabaseUpdateHandler> objectDatabaseUpdateHandlerProvider) {
    this.workOrderUploaderProvider = workOrderUploaderProvider;
    this.statusUploaderProvider = statusUploaderProvider;
    this.priceServiceProvider = priceServiceProvider;
    this.objectDatabaseUpdateHandlerProvider = objectDatabaseUpdateHandlerProvider;
  }

  // Equivalent to the constructor. The four providers have distinct generic types, so passing them
  // in the wrong order fails to compile.
  public static MembersInjector<WorkOrderActivity> create(
      Provider<WorkOrderUploader> workOrderUploaderProvider,
      Provider<StatusUploader> statusUploaderProvider, Provider<PriceService> priceServiceProvider,
      Provider<ObjectDatabaseUpdateHandler> objectDatabaseUpdateHandlerProvider) {
    return new WorkOrderActivity_MembersInjector(workOrderUploaderProvider, statusUploaderProvider, priceServiceProvider, objectDatabaseUpdateHandlerProvider);
  }

  @Override
  public void injectMembers(WorkOrderActivity instance) {
    injectWorkOrderUploader(instance, workOrderUploaderProvider.get());
    injectStatusUploader(instance, statusUploaderProvider.get());
    injectPriceService(instance, priceServiceProvider.get());
    injectObjectDatabaseUpdateHandler(instance, objectDatabaseUpdateHandlerProvider.get());
  }

  // Assigns the field directly, so the field must not be private; package access works because
  // both classes share a package.
  public static void injectWorkOrderUploader(WorkOrderActivity instance,
      WorkOrderUploader workOrderUploader) {
    instance.workOrderUploader = workOrderUploader;
  }

  public static void injectStatusUploader(WorkOrderActivity instance,
      StatusUploader statusUploader) {
    instance.statusUploader = statusUploader;
  }

  public static void injectPriceService(WorkOrderActivity instance, PriceService priceService) {
    instance.priceService = priceService;
  }

  public static void injectObjectDatabaseUpdateHandler(WorkOrderActivity instance,
      ObjectDatabaseUpdateHandler objectDatabaseUpdateHandler) {
    instance.objectDatabaseUpdateHandler = objectDatabaseUpdateHandler;
  }
}
