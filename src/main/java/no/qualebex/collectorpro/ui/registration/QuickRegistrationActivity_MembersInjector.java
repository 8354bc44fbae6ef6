/*
 * Supplies a QuickRegistrationActivity with three uploaders and a PriceService after the activity
 * is created. The class holds four Providers. injectMembers pulls one object from each and passes
 * it to the matching static setter, which assigns a field of the activity. The setters can also be
 * called alone with objects the caller already has. The Providers are the only state, and they
 * never change after construction.
 */
package no.qualebex.collectorpro.ui.registration;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.dataupload.uploaders.RegistrationUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader;
import no.qualebex.collectorpro.domain.network.retrofit.price.PriceService;

public final class QuickRegistrationActivity_MembersInjector implements MembersInjector<QuickRegistrationActivity> {
  private final Provider<RegistrationUploader> registrationUploaderProvider;

  private final Provider<WorkOrderUploader> workOrderUploaderProvider;

  private final Provider<StatusUploader> statusUploaderProvider;

  /**
   * The PriceService Provider sits beside the uploaders. The activity receives a price service as
   * well as the three upload paths.
   */
  private final Provider<PriceService> priceServiceProvider;

  public QuickRegistrationActivity_MembersInjector(
      Provider<RegistrationUploader> registrationUploaderProvider,
      Provider<WorkOrderUploader> workOrderUploaderProvider,
      Provider<StatusUploader> statusUploaderProvider,
      Provider<PriceService> priceServiceProvider) {
    // Only stores the Providers, so a Provider that fails only shows up when injectMembers runs.
    this.registrationUploaderProvider = registrationUploaderProvider;
    this.workOrderUploaderProvider = workOrderUploaderProvider;
    this.statusUploaderProvider = statusUploaderProvider;
    this.priceServiceProvider = priceServiceProvider;
  }

  public static MembersInjector<QuickRegistrationActivity> create(
      Provider<RegistrationUploader> registrationUploaderProvider,
      Provider<WorkOrderUploader> workOrderUploaderProvider,
      Provider<StatusUploader> statusUploaderProvider,
      Provider<PriceService> priceServiceProvider) {
    return new QuickRegistrationActivity_MembersInjector(registrationUploaderProvider, workOrderUploaderProvider, statusUploaderProvider, priceServiceProvider);
  }

  /**
   * Assigns the fields in a fixed order, registration, work order, status, then price service. If
   * one get() throws, the earlier fields stay set and the later ones keep their previous values.
   */
  @Override
  public void injectMembers(QuickRegistrationActivity instance) {
    injectRegistrationUploader(instance, registrationUploaderProvider.get());
    injectWorkOrderUploader(instance, workOrderUploaderProvider.get());
    injectStatusUploader(instance, statusUploaderProvider.get());
    injectPriceService(instance, priceServiceProvider.get());
  }

  public static void injectRegistrationUploader(QuickRegistrationActivity instance,
      RegistrationUploader registrationUploader) {
    instance.registrationUploader = registrationUploader;
  }

  public static void injectWorkOrderUploader(QuickRegistrationActivity instance,
      WorkOrderUploader workOrderUploader) {
    instance.workOrderUploader = workOrderUploader;
  }

  public static void injectStatusUploader(QuickRegistrationActivity instance,
      StatusUploader statusUploader) {
    instance.statusUploader = statusUploader;
  }

  /**
   * This is a direct field write with no check. A null argument leaves the activity with no price
   * service.
   */
  public static void injectPriceService(QuickRegistrationActivity instance,
      PriceService priceService) {
    instance.priceService = priceService;
  }
}
