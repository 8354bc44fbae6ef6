/*
 * Supplies a RegistrationActivity with three uploaders, a PriceService and an
 * ObjectDatabaseUpdateHandler after the activity is created. One Provider per dependency is stored
 * at construction. injectMembers draws one object from each Provider in turn and passes it to a
 * static setter that assigns the activity's field. The setters are public and static, so a single
 * field can be set with an existing object without the Providers. The Providers are the only
 * state, and they never change once set.
 */
package no.qualebex.collectorpro.ui.registration;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.datasync.objectdb.ObjectDatabaseUpdateHandler;
import no.qualebex.collectorpro.domain.dataupload.uploaders.RegistrationUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader;
import no.qualebex.collectorpro.domain.dataupload.uploaders.WorkOrderUploader;
import no.qualebex.collectorpro.domain.network.retrofit.price.PriceService;

public final class RegistrationActivity_MembersInjector implements MembersInjector<RegistrationActivity> {
  private final Provider<RegistrationUploader> registrationUploaderProvider;

  private final Provider<WorkOrderUploader> workOrderUploaderProvider;

  private final Provider<StatusUploader> statusUploaderProvider;

  private final Provider<PriceService> priceServiceProvider;

  /**
   * This is the one dependency that the QuickRegistrationActivity set does not have. It gives this
   * activity an object-database update handler on top of the uploaders and price service.
   */
  private final Provider<ObjectDatabaseUpdateHandler> objectDatabaseUpdateHandlerProvider;

  public RegistrationActivity_MembersInjector(
      Provider<RegistrationUploader> registrationUploaderProvider,
      Provider<WorkOrderUploader> workOrderUploaderProvider,
      Provider<StatusUploader> statusUploaderProvider,
      Provider<PriceService> priceServiceProvider,
      Provider<ObjectDatabaseUpdateHandler> objectDatabaseUpdateHandlerProvider) {
    this.registrationUploaderProvider = registrationUploaderProvider;
    this.workOrderUploaderProvider = workOrderUploaderProvider;
    this.statusUploaderProvider = statusUploaderProvider;
    this.priceServiceProvider = priceServiceProvider;
    this.objectDatabaseUpdateHandlerProvider = objectDatabaseUpdateHandlerProvider;
  }

  /**
   * The factory takes the same five Providers in constructor order and returns them behind the
   * MembersInjector interface.
   */
  public static MembersInjector<RegistrationActivity> create(
      Provider<RegistrationUploader> registrationUploaderProvider,
      Provider<WorkOrderUploader> workOrderUploaderProvider,
      Provider<StatusUploader> statusUploaderProvider,
      Provider<PriceService> priceServiceProvider,
      Provider<ObjectDatabaseUpdateHandler> objectDatabaseUpdateHandlerProvider) {
    return new RegistrationActivity_MembersInjector(registrationUploaderProvider, workOrderUploaderProvider, statusUploaderProvider, priceServiceProvider, objectDatabaseUpdateHandlerProvider);
  }

  /**
   * Each call resolves all five Providers again and writes all five fields, replacing any earlier
   * values. If a get() throws, fields already written stay set and the remaining ones keep their
   * previous values.
   */
  @Override
  public void injectMembers(RegistrationActivity instance) {
    injectRegistrationUploader(instance, registrationUploaderProvider.get());
    injectWorkOrderUploader(instance, workOrderUploaderProvider.get());
    injectStatusUploader(instance, statusUploaderProvider.get());
    injectPriceService(instance, priceServiceProvider.get());
    // The update handler is resolved and assigned last, after the uploaders and price service are
    // already in place on the activity.
    injectObjectDatabaseUpdateHandler(instance, objectDatabaseUpdateHandlerProvider.get());
  }

  public static void injectRegistrationUploader(RegistrationActivity instance,
      RegistrationUploader registrationUploader) {
    instance.registrationUploader = registrationUploader;
  }

  public static void injectWorkOrderUploader(RegistrationActivity instance,
      WorkOrderUploader workOrderUploader) {
    instance.workOrderUploader = workOrderUploader;
  }

  public static void injectStatusUploader(RegistrationActivity instance,
      StatusUploader statusUploader) {
    instance.statusUploader = statusUploader;
  }

  public static void injectPriceService(RegistrationActivity instance, PriceService priceService) {
    instance.priceService = priceService;
  }

  /**
   * Plain assignment that overwrites the existing handler. Passing null clears it without any
   * error.
   */
  public static void injectObjectDatabaseUpdateHandler(RegistrationActivity instance,
      ObjectDatabaseUpdateHandler objectDatabaseUpdateHandler) {
    instance.objectDatabaseUpdateHandler = objectDatabaseUpdateHandler;
  }
}
