/*
 * Assembles a RegistrationUploader from five dependencies: the FunctionDataService and the GPS,
 * image, attachment and signature file uploaders. get() draws one value from each provider and
 * passes them to newInstance in constructor order, and create() builds the factory from the five
 * providers. Its inputs match those of the WorkOrderUploader factory, but each factory asks its
 * own providers, so the two uploaders share a file uploader only if the provider for it returns
 * the same object.
 */
package no.qualebex.collectorpro.domain.dataupload.uploaders;

import dagger.internal.Factory;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.network.retrofit.functiondata.FunctionDataService;

public final class RegistrationUploader_Factory implements Factory<RegistrationUploader> {
  private final Provider<FunctionDataService> functionDataServiceProvider;

  private final Provider<GpsFileUploader> gpsFileUploaderProvider;

  private final Provider<ImageFileUploader> imageFileUploaderProvider;

  private final Provider<AttachmentFileUploader> attachmentFileUploaderProvider;

  private final Provider<SignatureFileUploader> signatureFileUploaderProvider;

  public RegistrationUploader_Factory(Provider<FunctionDataService> functionDataServiceProvider,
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
  public RegistrationUploader get() {
    // The providers are queried left to right in constructor order; if they are the file uploader
    // factories themselves, whose get() builds a new object each time, each RegistrationUploader
    // receives its own file uploader instances.
    return newInstance(functionDataServiceProvider.get(), gpsFileUploaderProvider.get(), imageFileUploaderProvider.get(), attachmentFileUploaderProvider.get(), signatureFileUploaderProvider.get());
  }

  public static RegistrationUploader_Factory create(
      Provider<FunctionDataService> functionDataServiceProvider,
      Provider<GpsFileUploader> gpsFileUploaderProvider,
      Provider<ImageFileUploader> imageFileUploaderProvider,
      Provider<AttachmentFileUploader> attachmentFileUploaderProvider,
      Provider<SignatureFileUploader> signatureFileUploaderProvider) {
    return new RegistrationUploader_Factory(functionDataServiceProvider, gpsFileUploaderProvider, imageFileUploaderProvider, attachmentFileUploaderProvider, signatureFileUploaderProvider);
  }

  public static RegistrationUploader newInstance(FunctionDataService functionDataService,
      GpsFileUploader gpsFileUploader, ImageFileUploader imageFileUploader,
      AttachmentFileUploader attachmentFileUploader, SignatureFileUploader signatureFileUploader) {
    // The parameter order here must follow the RegistrationUploader constructor; each file
    // uploader has its own type, so mixing two of them up would not compile.
    return new RegistrationUploader(functionDataService, gpsFileUploader, imageFileUploader, attachmentFileUploader, signatureFileUploader);
  }
}
