/*
 * Builds ObjectDatabaseDownloadHandler instances for dependency injection. get() takes a Context
 * from the provider and passes it to the constructor through newInstance, so each call constructs
 * a new handler.
 */
package no.qualebex.collectorpro.domain.datasync.objectdb;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ObjectDatabaseDownloadHandler_Factory implements Factory<ObjectDatabaseDownloadHandler> {
  private final Provider<Context> applicationContextProvider;

  public ObjectDatabaseDownloadHandler_Factory(Provider<Context> applicationContextProvider) {
    this.applicationContextProvider = applicationContextProvider;
  }

  @Override
  public ObjectDatabaseDownloadHandler get() {
    return newInstance(applicationContextProvider.get());
  }

  public static ObjectDatabaseDownloadHandler_Factory create(
      Provider<Context> applicationContextProvider) {
    return new ObjectDatabaseDownloadHandler_Factory(applicationContextProvider);
  }

  /**
   * Static entry that builds a handler from a Context already in hand. get() uses it, and it also
   * works without a provider.
   */
  public static ObjectDatabaseDownloadHandler newInstance(Context applicationContext) {
    return new ObjectDatabaseDownloadHandler(applicationContext);
  }
}
