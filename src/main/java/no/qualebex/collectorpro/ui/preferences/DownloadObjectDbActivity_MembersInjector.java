/*
 * Sets the objectDatabaseDownloadHandler field of a DownloadObjectDbActivity that already exists,
 * under Dagger's MembersInjector contract. The class keeps a Provider rather than a handler.
 * injectMembers asks that Provider for a handler on every call and passes it to the static setter.
 * Code that already holds a handler can call the setter directly and skip the Provider.
 */
package no.qualebex.collectorpro.ui.preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.datasync.objectdb.ObjectDatabaseDownloadHandler;

public final class DownloadObjectDbActivity_MembersInjector implements MembersInjector<DownloadObjectDbActivity> {
  private final Provider<ObjectDatabaseDownloadHandler> objectDatabaseDownloadHandlerProvider;

  public DownloadObjectDbActivity_MembersInjector(
      Provider<ObjectDatabaseDownloadHandler> objectDatabaseDownloadHandlerProvider) {
    this.objectDatabaseDownloadHandlerProvider = objectDatabaseDownloadHandlerProvider;
  }

  public static MembersInjector<DownloadObjectDbActivity> create(
      Provider<ObjectDatabaseDownloadHandler> objectDatabaseDownloadHandlerProvider) {
    return new DownloadObjectDbActivity_MembersInjector(objectDatabaseDownloadHandlerProvider);
  }

  @Override
  public void injectMembers(DownloadObjectDbActivity instance) {
    // get() runs on every injection, so whether two activities share one handler depends on how
    // the Provider is scoped, not on this class.
    injectObjectDatabaseDownloadHandler(instance, objectDatabaseDownloadHandlerProvider.get());
  }

  public static void injectObjectDatabaseDownloadHandler(DownloadObjectDbActivity instance,
      ObjectDatabaseDownloadHandler objectDatabaseDownloadHandler) {
    // This is a direct field write, so the field must not be private in the activity. Any earlier
    // value, null included, is overwritten.
    instance.objectDatabaseDownloadHandler = objectDatabaseDownloadHandler;
  }
}
