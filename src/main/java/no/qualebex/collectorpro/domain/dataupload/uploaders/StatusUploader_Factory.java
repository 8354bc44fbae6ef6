/*
 * Supplies StatusUploader objects built from a FunctionDataService and a StatusImageUploader.
 * get() fetches one of each from the providers given to create() and passes them to newInstance,
 * which runs the constructor.
 */
package no.qualebex.collectorpro.domain.dataupload.uploaders;

import dagger.internal.Factory;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.network.retrofit.functiondata.FunctionDataService;

public final class StatusUploader_Factory implements Factory<StatusUploader> {
  private final Provider<FunctionDataService> functionDataServiceProvider;

  private final Provider<StatusImageUploader> statusImageUploaderProvider;

  public StatusUploader_Factory(Provider<FunctionDataService> functionDataServiceProvider,
      Provider<StatusImageUploader> statusImageUploaderProvider) {
    this.functionDataServiceProvider = functionDataServiceProvider;
    this.statusImageUploaderProvider = statusImageUploaderProvider;
  }

  @Override
  public StatusUploader get() {
    // When statusImageUploaderProvider is the StatusImageUploader factory, each call yields a new
    // StatusImageUploader, so every StatusUploader gets its own instead of a shared one.
    return newInstance(functionDataServiceProvider.get(), statusImageUploaderProvider.get());
  }

  public static StatusUploader_Factory create(
      Provider<FunctionDataService> functionDataServiceProvider,
      Provider<StatusImageUploader> statusImageUploaderProvider) {
    return new StatusUploader_Factory(functionDataServiceProvider, statusImageUploaderProvider);
  }

  public static StatusUploader newInstance(FunctionDataService functionDataService,
      StatusImageUploader statusImageUploader) {
    return new StatusUploader(functionDataService, statusImageUploader);
  }
}
