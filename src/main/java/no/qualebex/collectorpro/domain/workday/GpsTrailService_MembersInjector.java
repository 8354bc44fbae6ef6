/*
 * Fills a GpsTrailService's dependency fields with Dagger. The instance holds two Providers, and
 * each injectMembers call draws one value from each and stores it through the static setters.
 */
package no.qualebex.collectorpro.domain.workday;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.dataupload.uploaders.GpsFileUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.RegistrationUploader;

public final class GpsTrailService_MembersInjector implements MembersInjector<GpsTrailService> {
  private final Provider<RegistrationUploader> registrationUploaderProvider;

  private final Provider<GpsFileUploader> gpsFileUploaderProvider;

  /**
   * Only the Providers are stored here; no value is fetched until injectMembers runs.
   */
  public GpsTrailService_MembersInjector(
      Provider<RegistrationUploader> registrationUploaderProvider,
      Provider<GpsFileUploader> gpsFileUploaderProvider) {
    this.registrationUploaderProvider = registrationUploaderProvider;
    this.gpsFileUploaderProvider = gpsFileUploaderProvider;
  }

  public static MembersInjector<GpsTrailService> create(
      Provider<RegistrationUploader> registrationUploaderProvider,
      Provider<GpsFileUploader> gpsFileUploaderProvider) {
    return new GpsTrailService_MembersInjector(registrationUploaderProvider, gpsFileUploaderProvider);
  }

  /**
   * Sets the registration uploader first and the GPS file uploader second, taking a new get() from
   * each Provider on every call.
   */
  @Override
  public void injectMembers(GpsTrailService instance) {
    injectRegistrationUploader(instance, registrationUploaderProvider.get());
    injectGpsFileUploader(instance, gpsFileUploaderProvider.get());
  }

  /**
   * Writes the target field directly, so the field must stay visible to this package and not be
   * private.
   */
  public static void injectRegistrationUploader(GpsTrailService instance,
      RegistrationUploader registrationUploader) {
    instance.registrationUploader = registrationUploader;
  }

  public static void injectGpsFileUploader(GpsTrailService instance,
      GpsFileUploader gpsFileUploader) {
    instance.gpsFileUploader = gpsFileUploader;
  }
}
