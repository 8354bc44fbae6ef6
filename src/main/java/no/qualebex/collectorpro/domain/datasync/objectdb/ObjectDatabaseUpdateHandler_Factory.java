/*
 * Builds ObjectDatabaseUpdateHandler instances for dependency injection from three providers: an
 * application Context, an OdbService and an ObjectDatabaseDownloadHandler. Each get() call asks
 * every provider once and passes the three results to the constructor through newInstance, so each
 * call constructs a new handler. create is the static way to build this factory from the same
 * three providers.
 */
package no.qualebex.collectorpro.domain.datasync.objectdb;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.network.retrofit.objectdb.OdbService;

public final class ObjectDatabaseUpdateHandler_Factory implements Factory<ObjectDatabaseUpdateHandler> {
  private final Provider<Context> applicationContextProvider;

  private final Provider<OdbService> odbServiceProvider;

  private final Provider<ObjectDatabaseDownloadHandler> objectDatabaseDownloadHandlerProvider;

  public ObjectDatabaseUpdateHandler_Factory(Provider<Context> applicationContextProvider,
      Provider<OdbService> odbServiceProvider,
      Provider<ObjectDatabaseDownloadHandler> objectDatabaseDownloadHandlerProvider) {
    this.applicationContextProvider = applicationContextProvider;
    this.odbServiceProvider = odbServiceProvider;
    this.objectDatabaseDownloadHandlerProvider = objectDatabaseDownloadHandlerProvider;
  }

  @Override
  public ObjectDatabaseUpdateHandler get() {
    // Providers are read left to right: context, then service, then download handler. A provider
    // whose get() has side effects runs in that order.
    return newInstance(applicationContextProvider.get(), odbServiceProvider.get(), objectDatabaseDownloadHandlerProvider.get());
  }

  public static ObjectDatabaseUpdateHandler_Factory create(
      Provider<Context> applicationContextProvider, Provider<OdbService> odbServiceProvider,
      Provider<ObjectDatabaseDownloadHandler> objectDatabaseDownloadHandlerProvider) {
    return new ObjectDatabaseUpdateHandler_Factory(applicationContextProvider, odbServiceProvider, objectDatabaseDownloadHandlerProvider);
  }

  /**
   * Builds a handler directly from values already in hand. The arguments follow the constructor's
   * order of context, service, download handler.
   */
  public static ObjectDatabaseUpdateHandler newInstance(Context applicationContext,
      OdbService odbService, ObjectDatabaseDownloadHandler objectDatabaseDownloadHandler) {
    return new ObjectDatabaseUpdateHandler(applicationContext, odbService, objectDatabaseDownloadHandler);
  }
}
