/*
 * Fills two fields of an ObjectDbMenuActivity, the object database download handler and the update
 * handler. Providers for both are stored at construction. On each injectMembers call, one instance
 * is drawn from each provider and written through its static setter, download handler first. The
 * static setters work on their own as well, so one handler can be swapped without touching the
 * other.
 */
package no.qualebex.collectorpro.ui.objectdb;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.datasync.objectdb.ObjectDatabaseDownloadHandler;
import no.qualebex.collectorpro.domain.datasync.objectdb.ObjectDatabaseUpdateHandler;

public final class ObjectDbMenuActivity_MembersInjector implements MembersInjector<ObjectDbMenuActivity> {
  private final Provider<ObjectDatabaseDownloadHandler> objectDatabaseDownloadHandlerProvider;

  private final Provider<ObjectDatabaseUpdateHandler> objectDatabaseUpdateHandlerProvider;

  public ObjectDbMenuActivity_MembersInjector(
      Provider<ObjectDatabaseDownloadHandler> objectDatabaseDownloadHandlerProvider,
      Provider<ObjectDatabaseUpdateHandler> objectDatabaseUpdateHandlerProvider) {
    this.objectDatabaseDownloadHandlerProvider = objectDatabaseDownloadHandlerProvider;
    this.objectDatabaseUpdateHandlerProvider = objectDatabaseUpdateHandlerProvider;
  }

  /**
   * Static factory that only calls the constructor with the same two providers in the same order.
   */
  public static MembersInjector<ObjectDbMenuActivity> create(
      Provider<ObjectDatabaseDownloadHandler> objectDatabaseDownloadHandlerProvider,
      Provider<ObjectDatabaseUpdateHandler> objectDatabaseUpdateHandlerProvider) {
    return new ObjectDbMenuActivity_MembersInjector(objectDatabaseDownloadHandlerProvider, objectDatabaseUpdateHandlerProvider);
  }

  @Override
  public void injectMembers(ObjectDbMenuActivity instance) {
    // The download handler is set before the update handler's provider is asked, so a failure in
    // the second get() leaves only the first field updated.
    injectObjectDatabaseDownloadHandler(instance, objectDatabaseDownloadHandlerProvider.get());
    injectObjectDatabaseUpdateHandler(instance, objectDatabaseUpdateHandlerProvider.get());
  }

  public static void injectObjectDatabaseDownloadHandler(ObjectDbMenuActivity instance,
      ObjectDatabaseDownloadHandler objectDatabaseDownloadHandler) {
    // Direct assignment without a null check; the update handler setter below works the same way.
    instance.objectDatabaseDownloadHandler = objectDatabaseDownloadHandler;
  }

  public static void injectObjectDatabaseUpdateHandler(ObjectDbMenuActivity instance,
      ObjectDatabaseUpdateHandler objectDatabaseUpdateHandler) {
    instance.objectDatabaseUpdateHandler = objectDatabaseUpdateHandler;
  }
}
