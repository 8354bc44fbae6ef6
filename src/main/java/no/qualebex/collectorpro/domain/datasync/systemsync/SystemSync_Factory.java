/*
 * Supplies SystemSync objects: get() reads the application Context and a SyncService from their
 * providers and hands both to newInstance, which runs the SystemSync constructor. create() wires
 * the two providers into a new factory. Nothing is cached, so every get() returns a new
 * SystemSync.
 */
package no.qualebex.collectorpro.domain.datasync.systemsync;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.network.retrofit.sync.SyncService;

public final class SystemSync_Factory implements Factory<SystemSync> {
  private final Provider<Context> applicationContextProvider;

  private final Provider<SyncService> syncServiceProvider;

  public SystemSync_Factory(Provider<Context> applicationContextProvider,
      Provider<SyncService> syncServiceProvider) {
    this.applicationContextProvider = applicationContextProvider;
    this.syncServiceProvider = syncServiceProvider;
  }

  @Override
  public SystemSync get() {
    // Argument order follows the SystemSync constructor, with the Context first and the
    // SyncService second.
    return newInstance(applicationContextProvider.get(), syncServiceProvider.get());
  }

  public static SystemSync_Factory create(Provider<Context> applicationContextProvider,
      Provider<SyncService> syncServiceProvider) {
    return new SystemSync_Factory(applicationContextProvider, syncServiceProvider);
  }

  public static SystemSync newInstance(Context applicationContext, SyncService syncService) {
    return new SystemSync(applicationContext, syncService);
  }
}
