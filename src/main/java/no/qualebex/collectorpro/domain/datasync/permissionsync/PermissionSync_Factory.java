/*
 * Builds PermissionSync objects for Dagger: the factory keeps a provider for the application
 * Context and one for the PermissionsService, and get() takes one value from each and hands both
 * to newInstance, which calls the PermissionSync constructor. create() is the static way to wire
 * the two providers into a factory, while newInstance can be called with ready values and skips
 * the providers entirely.
 */
package no.qualebex.collectorpro.domain.datasync.permissionsync;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.network.retrofit.permissions.PermissionsService;

public final class PermissionSync_Factory implements Factory<PermissionSync> {
  private final Provider<Context> applicationContextProvider;

  private final Provider<PermissionsService> permissionsServiceProvider;

  public PermissionSync_Factory(Provider<Context> applicationContextProvider,
      Provider<PermissionsService> permissionsServiceProvider) {
    this.applicationContextProvider = applicationContextProvider;
    this.permissionsServiceProvider = permissionsServiceProvider;
  }

  @Override
  public PermissionSync get() {
    // Both providers are asked again on every call, so each get() builds a new PermissionSync;
    // whether the Context and service objects are shared depends on how those providers are
    // scoped.
    return newInstance(applicationContextProvider.get(), permissionsServiceProvider.get());
  }

  public static PermissionSync_Factory create(Provider<Context> applicationContextProvider,
      Provider<PermissionsService> permissionsServiceProvider) {
    return new PermissionSync_Factory(applicationContextProvider, permissionsServiceProvider);
  }

  public static PermissionSync newInstance(Context applicationContext,
      PermissionsService permissionsService) {
    return new PermissionSync(applicationContext, permissionsService);
  }
}
