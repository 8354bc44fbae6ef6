/*
 * Builds WorkOrderUploader objects, the type that the work order service receives through its
 * member injector. It holds providers for the FunctionDataService and for the GPS, image,
 * attachment and signature file uploaders. get() reads each provider once, in that order, and
 * newInstance forwards the five values to the WorkOrderUploader constructor. create() wires the
 * factory from its providers, and newInstance can build an uploader from values already at hand.
 */
package no.qualebex.collectorpro.domain.dataupload.uploaders;

import dagger.internal.Factory;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.network.retrofit.functiondata.FunctionDataService;

public final class WorkOrderUploader_Factory implements Factory<WorkOrderUploader> {
  private final Provider<FunctionDataService> functionDataServiceProvider;

  private final Provider<GpsFileUploader> gpsFileUploaderProvider;

  private final Provider<ImageFileUploader> imageFileUploaderProvider;

  private final Provider<AttachmentFileUploader> attachmentFileUploaderProvider;

  private final Provider<SignatureFileUploader> signatureFileUploaderProvider;

  public WorkOrderUploader_Factory(Provider<FunctionDataService> functionDataServiceProvider,
      Provider<GpsFileUploader> gpsFileUploaderProvider,
      Provider<ImageFileUploader> imageFileUploaderProvider,
      Provider<AttachmentFileUploader> attachmentFileUploaderProvider,
      Provider<SignatureFileUploader> signatureFileUploaderProvider) {
    this.functionDataServiceProvider = functionDataServiceProvider;
    this.gpsFileUploaderProvider = gpsFileUploaderProvider;
    this.imageFileUploaderProvider = imageFileUploaderProvider;
    this.attachmentFileUploaderProvider = attachmentFileUploaderProvider;
    this.signatureFileUploaderProvider = signatureFileUploaderProvider;
  }

  @Override
  public WorkOrderUploader get() {
    // No instance is kept here, so every get() builds a new WorkOrderUploader; any sharing with
    // WorkOrderIntentService comes only from how the provider passed to that service's injector is
    // scoped.
    return newInstance(functionDataServiceProvider.get(), gpsFileUploaderProvider.get(), imageFileUploaderProvider.get(), attachmentFileUploaderProvider.get(), signatureFileUploaderProvider.get());
  }

  public static WorkOrderUploader_Factory create(
      Provider<FunctionDataService> functionDataServiceProvider,
      Provider<GpsFileUploader> gpsFileUploaderProvider,
      Provider<ImageFileUploader> imageFileUploaderProvider,
      Provider<AttachmentFileUploader> attachmentFileUploaderProvider,
      Provider<SignatureFileUploader> signatureFileUploaderProvider) {
    return new WorkOrderUploader_Factory(functionDataServiceProvider, gpsFileUploaderProvider, imageFileUploaderProvider, attachmentFileUploaderProvider, signatureFileUploaderProvider);
  }

  public static WorkOrderUploader newInstance(FunctionDataService functionDataService,
      GpsFileUploader gpsFileUploader, ImageFileUploader imageFileUploader,
      AttachmentFileUploader attachmentFileUploader, SignatureFileUploader signatureFileUploader) {
    // The five arguments map one to one onto the constructor, so adding a dependency to
    // WorkOrderUploader also needs a new provider field, a new constructor parameter and a new
    // provider call here.
    return new WorkOrderUploader(functionDataService, gpsFileUploader, imageFileUploader, attachmentFileUploader, signatureFileUploader);
  }
}
