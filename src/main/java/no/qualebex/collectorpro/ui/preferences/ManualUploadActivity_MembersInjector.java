/*
 * Fills eight uploader fields on a ManualUploadActivity after the activity has been created. Each
 * field has its own Provider, stored at construction and kept for the life of the injector.
 * injectMembers asks each Provider for one instance and hands it to a matching static setter,
 * which only assigns the activity's field. The public static setters let code that already holds
 * uploader instances set single fields without going through the Providers. The Providers are the
 * only state, and they are never replaced after construction.
 */
package no.qualebex.collectorpro.ui.preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.dataupload.uploaders.AttachmentFileUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.GpsFileUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.ImageFileUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.RegistrationUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.SignatureFileUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusImageUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader;

public final class ManualUploadActivity_MembersInjector implements MembersInjector<ManualUploadActivity> {
  /**
   * Each field holds a Provider, not an uploader, so nothing is resolved when the injector is
   * built. A new get() happens each time injectMembers runs.
   */
  private final Provider<RegistrationUploader> registrationUploaderProvider;

  private final Provider<WorkOrderUploader> workOrderUploaderProvider;

  private final Provider<StatusUploader> statusUploaderProvider;

  private final Provider<StatusImageUploader> statusImageUploaderProvider;

  private final Provider<GpsFileUploader> gpsFileUploaderProvider;

  private final Provider<ImageFileUploader> imageFileUploaderProvider;

  private final Provider<AttachmentFileUploader> attachmentFileUploaderProvider;

  private final Provider<SignatureFileUploader> signatureFileUploaderProvider;

  /**
   * Only stores the eight Providers. A Provider that cannot supply its object fails later, inside
   * injectMembers, not here.
   */
  public ManualUploadActivity_MembersInjector(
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
   * Static factory with the same parameter order as the constructor. It returns the
   * MembersInjector interface type, so callers do not depend on this class.
   */
  public static MembersInjector<ManualUploadActivity> create(
      Provider<RegistrationUploader> registrationUploaderProvider,
      Provider<WorkOrderUploader> workOrderUploaderProvider,
      Provider<StatusUploader> statusUploaderProvider,
      Provider<StatusImageUploader> statusImageUploaderProvider,
      Provider<GpsFileUploader> gpsFileUploaderProvider,
      Provider<ImageFileUploader> imageFileUploaderProvider,
      Provider<AttachmentFileUploader> attachmentFileUploaderProvider,
      Provider<SignatureFileUploader> signatureFileUploaderProvider) {
    return new ManualUploadActivity_MembersInjector(registrationUploaderProvider, workOrderUploaderProvider, statusUploaderProvider, statusImageUploaderProvider, gpsFileUploaderProvider, imageFileUploaderProvider, attachmentFileUploaderProvider, signatureFileUploaderProvider);
  }

  /**
   * Resolves and assigns the eight dependencies one after another, registration first and
   * signature last. If a get() throws partway, the fields before it are already set and the ones
   * after it keep their old values.
   */
  @Override
  public void injectMembers(ManualUploadActivity instance) {
    injectRegistrationUploader(instance, registrationUploaderProvider.get());
    injectWorkOrderUploader(instance, workOrderUploaderProvider.get());
    injectStatusUploader(instance, statusUploaderProvider.get());
    injectStatusImageUploader(instance, statusImageUploaderProvider.get());
    // The GPS, image, attachment and signature file uploaders are resolved separately. Each can
    // come from a different binding or scope even though they are injected together.
    injectGpsFileUploader(instance, gpsFileUploaderProvider.get());
    injectImageFileUploader(instance, imageFileUploaderProvider.get());
    injectAttachmentFileUploader(instance, attachmentFileUploaderProvider.get());
    injectSignatureFileUploader(instance, signatureFileUploaderProvider.get());
  }

  /**
   * Plain assignment with no null check. Passing null clears the activity's registrationUploader
   * instead of failing.
   */
  public static void injectRegistrationUploader(ManualUploadActivity instance,
      RegistrationUploader registrationUploader) {
    instance.registrationUploader = registrationUploader;
  }

  public static void injectWorkOrderUploader(ManualUploadActivity instance,
      WorkOrderUploader workOrderUploader) {
    instance.workOrderUploader = workOrderUploader;
  }

  public static void injectStatusUploader(ManualUploadActivity instance,
      StatusUploader statusUploader) {
    instance.statusUploader = statusUploader;
  }

  public static void injectStatusImageUploader(ManualUploadActivity instance,
      StatusImageUploader statusImageUploader) {
    instance.statusImageUploader = statusImageUploader;
  }

  public static void injectGpsFileUploader(ManualUploadActivity instance,
      GpsFileUploader gpsFileUploader) {
    instance.gpsFileUploader = gpsFileUploader;
  }

  public static void injectImageFileUploader(ManualUploadActivity instance,
      ImageFileUploader imageFileUploader) {
    instance.imageFileUploader = imageFileUploader;
  }

  public static void injectAttachmentFileUploader(ManualUploadActivity instance,
      AttachmentFileUploader attachmentFileUploader) {
    instance.attachmentFileUploader = attachmentFileUploader;
  }

  /**
   * Like every setter here, it overwrites whatever the field holds. Running injectMembers twice on
   * one activity replaces all eight uploaders with freshly provided ones.
   */
  public static void injectSignatureFileUploader(ManualUploadActivity instance,
      SignatureFileUploader signatureFileUploader) {
    instance.signatureFileUploader = signatureFileUploader;
  }
}
