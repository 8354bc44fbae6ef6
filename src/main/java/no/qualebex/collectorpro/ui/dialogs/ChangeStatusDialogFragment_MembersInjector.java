/*
 * Fills a ChangeStatusDialogFragment's two uploader fields from two providers held since
 * construction. injectMembers fetches a StatusUploader and a WorkOrderUploader and passes each to
 * its own static setter, which assigns the field directly. The static setters can also be called
 * alone to set a single field.
 */
package no.qualebex.collectorpro.ui.dialogs;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader;

public final class ChangeStatusDialogFragment_MembersInjector implements MembersInjector<ChangeStatusDialogFragment> {
  private final Provider<StatusUploader> statusUploaderProvider;

  private final Provider<WorkOrderUploader> workOrderUploaderProvider;

  public ChangeStatusDialogFragment_MembersInjector(
      Provider<StatusUploader> statusUploaderProvider,
      Provider<WorkOrderUploader> workOrderUploaderProvider) {
    this.statusUploaderProvider = statusUploaderProvider;
    this.workOrderUploaderProvider = workOrderUploaderProvider;
  }

  public static MembersInjector<ChangeStatusDialogFragment> create(
      Provider<StatusUploader> statusUploaderProvider,
      Provider<WorkOrderUploader> workOrderUploaderProvider) {
    return new ChangeStatusDialogFragment_MembersInjector(statusUploaderProvider, workOrderUploaderProvider);
  }

  @Override
  public void injectMembers(ChangeStatusDialogFragment instance) {
    // The status uploader is set before the work order uploader, and each provider is asked once
    // per call.
    injectStatusUploader(instance, statusUploaderProvider.get());
    injectWorkOrderUploader(instance, workOrderUploaderProvider.get());
  }

  public static void injectStatusUploader(ChangeStatusDialogFragment instance,
      StatusUploader statusUploader) {
    // Because of direct assignment, both uploader fields must be non-private in the fragment.
    instance.statusUploader = statusUploader;
  }

  public static void injectWorkOrderUploader(ChangeStatusDialogFragment instance,
      WorkOrderUploader workOrderUploader) {
    instance.workOrderUploader = workOrderUploader;
  }
}
