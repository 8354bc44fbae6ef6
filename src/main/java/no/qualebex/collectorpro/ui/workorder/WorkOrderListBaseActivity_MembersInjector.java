/*
 * Sets the one dependency of a WorkOrderListBaseActivity, its status uploader. The provider is
 * stored at construction and queried on each injectMembers call.
 */
package no.qualebex.collectorpro.ui.workorder;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class WorkOrderListBaseActivity_MembersInjector implements MembersInjector<WorkOrderListBaseActivity> {
  private final Provider<StatusUploader> statusUploaderProvider;

  public WorkOrderListBaseActivity_MembersInjector(
      Provider<StatusUploader> statusUploaderProvider) {
    this.statusUploaderProvider = statusUploaderProvider;
  }

  public static MembersInjector<WorkOrderListBaseActivity> create(
      Provider<StatusUploader> statusUploaderProvider) {
    return new WorkOrderListBaseActivity_MembersInjector(statusUploaderProvider);
  }

  @Override
  public void injectMembers(WorkOrderListBaseActivity instance) {
    // Takes one value per call and stores it unchecked, so repeated injection replaces the
    // previous uploader.
    injectStatusUploader(instance, statusUploaderProvider.get());
  }

  // Writes the field directly, which requires it to be visible within this package.
  public static void injectStatusUploader(WorkOrderListBaseActivity instance,
      StatusUploader statusUploader) {
    instance.statusUploader = statusUploader;
  }
}
