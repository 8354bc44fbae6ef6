/*
 * Builds CheckQueueAndStoppedServicesWorker objects through dependency injection. create stores
 * eight uploader providers without calling them. Each get call then resolves every provider and
 * combines the results with the Context and WorkerParameters the caller passes in at run time.
 * newInstance takes the resolved values and hands them straight to the worker constructor. The
 * argument order in get, newInstance and that constructor must stay aligned.
 */
package no.qualebex.collectorpro;

import android.content.Context;

import androidx.work.WorkerParameters;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.dataupload.uploaders.AttachmentFileUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.GpsFileUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.ImageFileUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.RegistrationUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.SignatureFileUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusImageUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader;

public final class CheckQueueAndStoppedServicesWorker_Factory {
  /**
   * Providers are held rather than uploader instances, so nothing is resolved until a worker is
   * built. Each build receives whatever its provider returns at that moment.
   */
  private final Provider<RegistrationUploader> registrationUploaderProvider;

  private final Provider<WorkOrderUploader> workOrderUploaderProvider;

  private final Provider<StatusUploader> statusUploaderProvider;

  private final Provider<StatusImageUploader> statusImageUploaderProvider;

  private final Provider<GpsFileUploader> gpsFileUploaderProvider;

  private final Provider<ImageFileUploader> imageFileUploaderProvider;

  private final Provider<AttachmentFileUploader> attachmentFileUploaderProvider;

  private final Provider<SignatureFileUploader> signatureFileUploaderProvider;

  public CheckQueueAndStoppedServicesWorker_Factory(
      Provider<RegistrationUploader> registrationUploaderProvider,
      Provider<WorkOrderUploader> workOrderUploaderProvider,
      Provider<StatusUploader> statusUploaderProvider,
      Provider<StatusImageUploader> statusImageUploaderProvider,
      Provider<GpsFileUploader> gpsFileUploaderProvider,
      Provider<ImageFileUploader> imageFileUploaderProvider,
      Provider<AttachmentFileUploader> attachmentFileUploaderProvider,
      Provider<SignatureFileUploader> signatureFileUploaderProvider) {
    this.registrationUploaderProvider = registrationUploaderProvider;
    this.workOrderUploaderProvider = workOrderUploaderProvider;
    this.statusUploaderProvider = statusUploaderProvider;
    this.statusImageUploaderProvider = statusImageUploaderProvider;
    this.gpsFileUploaderProvider = gpsFileUploaderProvider;
    this.imageFileUploaderProvider = imageFileUploaderProvider;
    this.attachmentFileUploaderProvider = attachmentFileUploaderProvider;
    this.signatureFileUploaderProvider = signatureFileUploaderProvider;
  }

  /**
   * Context and params come from the caller because they only exist once a worker is scheduled to
   * run. The uploaders are resolved here, one get per provider, in the exact order newInstance
   * expects.
   */
  public CheckQueueAndStoppedServicesWorker get(Context context, WorkerParameters params) {
    return newInstance(context, params, registrationUploaderProvider.get(), workOrderUploaderProvider.get(), statusUploaderProvider.get(), statusImageUploaderProvider.get(), gpsFileUploaderProvider.get(), imageFileUploaderProvider.get(), attachmentFileUploaderProvider.get(), signatureFileUploaderProvider.get());
  }

  /**
   * Static entry point equivalent to the constructor. It only stores the providers, so a provider
   * that cannot yet supply an instance fails later in get, not here.
   */
  public static CheckQueueAndStoppedServicesWorker_Factory create(
      Provider<RegistrationUploader> registrationUploaderProvider,
      Provider<WorkOrderUploader> workOrderUploaderProvider,
      Provider<StatusUploader> statusUploaderProvider,
      Provider<StatusImageUploader> statusImageUploaderProvider,
      Provider<GpsFileUploader> gpsFileUploaderProvider,
      Provider<ImageFileUploader> imageFileUploaderProvider,
      Provider<AttachmentFileUploader> attachmentFileUploaderProvider,
      Provider<SignatureFileUploader> signatureFileUploaderProvider) {
    return new CheckQueueAndStoppedServicesWorker_Factory(registrationUploaderProvider, workOrderUploaderProvider, statusUploaderProvider, statusImageUploaderProvider, gpsFileUploaderProvider, imageFileUploaderProvider, attachmentFileUploaderProvider, signatureFileUploaderProvider);
  }

  /**
   * Passes every argument through unchanged and makes no null checks. It also works without
   * providers, for callers that already hold the uploaders. If a parameter is added or reordered
   * in the worker constructor, it must be mirrored here and in get.
   */
  public static CheckQueueAndStoppedServicesWorker newInstance(Context context,
      WorkerParameters params, RegistrationUploader registrationUploader,
      WorkOrderUploader workOrderUploader, StatusUploader statusUploader,
      StatusImageUploader statusImageUploader, GpsFileUploader gpsFileUploader,
      ImageFileUploader imageFileUploader, AttachmentFileUploader attachmentFileUploader,
      SignatureFileUploader signatureFileUploader) {
    return new CheckQueueAndStoppedServicesWorker(context, params, registrationUploader, workOrderUploader, statusUploader, statusImageUploader, gpsFileUploader, imageFileUploader, attachmentFileUploader, signatureFileUploader);
  }
}
