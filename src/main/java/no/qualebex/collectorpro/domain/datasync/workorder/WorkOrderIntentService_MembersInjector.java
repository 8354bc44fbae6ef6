/*
 * Fills the injectable fields of a WorkOrderIntentService that already exists, because that class
 * receives its dependencies by field assignment and not through its constructor. injectMembers
 * takes a StatusUploader, a FunctionDataService and a WorkOrderUploader from their providers and
 * passes each one to a static setter that writes the matching field. The service object must be
 * created before injectMembers runs, and any of its code that reads these fields must run after
 * it.
 */
package no.qualebex.collectorpro.domain.datasync.workorder;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader;
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.FunctionDataService;

public final class WorkOrderIntentService_MembersInjector implements MembersInjector<WorkOrderIntentService> {
  private final Provider<StatusUploader> statusUploaderProvider;

  private final Provider<FunctionDataService> functionDataServiceProvider;

  private final Provider<WorkOrderUploader> workOrderUploaderProvider;

  public WorkOrderIntentService_MembersInjector(Provider<StatusUploader> statusUploaderProvider,
      Provider<FunctionDataService> functionDataServiceProvider,
      Provider<WorkOrderUploader> workOrderUploaderProvider) {
    this.statusUploaderProvider = statusUploaderProvider;
    this.functionDataServiceProvider = functionDataServiceProvider;
    this.workOrderUploaderProvider = workOrderUploaderProvider;
  }

  public static MembersInjector<WorkOrderIntentService> create(
      Provider<StatusUploader> statusUploaderProvider,
      Provider<FunctionDataService> functionDataServiceProvider,
      Provider<WorkOrderUploader> workOrderUploaderProvider) {
    return new WorkOrderIntentService_MembersInjector(statusUploaderProvider, functionDataServiceProvider, workOrderUploaderProvider);
  }

  @Override
  public void injectMembers(WorkOrderIntentService instance) {
    // The three fields are written in this order, each from a fresh provider call; if one provider
    // throws, the fields after it are left unset.
    injectStatusUploader(instance, statusUploaderProvider.get());
    injectFunctionDataService(instance, functionDataServiceProvider.get());
    injectWorkOrderUploader(instance, workOrderUploaderProvider.get());
  }

  public static void injectStatusUploader(WorkOrderIntentService instance,
      StatusUploader statusUploader) {
    // The setters assign the field directly, so these fields cannot be private in
    // WorkOrderIntentService; each setter can also be called on its own to put in a single
    // dependency by hand.
    instance.statusUploader = statusUploader;
  }

  public static void injectFunctionDataService(WorkOrderIntentService instance,
      FunctionDataService functionDataService) {
    instance.functionDataService = functionDataService;
  }

  public static void injectWorkOrderUploader(WorkOrderIntentService instance,
      WorkOrderUploader workOrderUploader) {
    instance.workOrderUploader = workOrderUploader;
  }
}
