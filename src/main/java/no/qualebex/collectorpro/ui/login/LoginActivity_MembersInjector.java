/*
 * Fills seven fields of a LoginActivity from providers passed in at construction. injectMembers
 * asks each provider for one instance and passes it to the matching static setter. The order is
 * fixed: system sync, permission sync, the object database download and update handlers, then the
 * ODB, project and sync services. The providers are the only state, and they are final, so one
 * injector can serve any number of activity instances. Each static setter writes one field
 * directly and can be called on its own to set a single dependency without any provider.
 */
package no.qualebex.collectorpro.ui.login;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.datasync.objectdb.ObjectDatabaseDownloadHandler;
import no.qualebex.collectorpro.domain.datasync.objectdb.ObjectDatabaseUpdateHandler;
import no.qualebex.collectorpro.domain.datasync.permissionsync.PermissionSync;
import no.qualebex.collectorpro.domain.datasync.systemsync.SystemSync;
import no.qualebex.collectorpro.domain.network.retrofit.objectdb.OdbService;
import no.qualebex.collectorpro.domain.network.retrofit.projects.ProjectService;
import no.qualebex.collectorpro.domain.network.retrofit.sync.SyncService;

public final class LoginActivity_MembersInjector implements MembersInjector<LoginActivity> {
  /**
   * Holds a source of values rather than a value; a SystemSync is drawn from it on each injection.
   */
  private final Provider<SystemSync> systemSyncProvider;

  private final Provider<PermissionSync> permissionSyncProvider;

  private final Provider<ObjectDatabaseDownloadHandler> objectDatabaseDownloadHandlerProvider;

  private final Provider<ObjectDatabaseUpdateHandler> objectDatabaseUpdateHandlerProvider;

  private final Provider<OdbService> odbServiceProvider;

  private final Provider<ProjectService> projectServiceProvider;

  private final Provider<SyncService> syncServiceProvider;

  public LoginActivity_MembersInjector(Provider<SystemSync> systemSyncProvider,
      Provider<PermissionSync> permissionSyncProvider,
      Provider<ObjectDatabaseDownloadHandler> objectDatabaseDownloadHandlerProvider,
      Provider<ObjectDatabaseUpdateHandler> objectDatabaseUpdateHandlerProvider,
      Provider<OdbService> odbServiceProvider, Provider<ProjectService> projectServiceProvider,
      Provider<SyncService> syncServiceProvider) {
    this.systemSyncProvider = systemSyncProvider;
    this.permissionSyncProvider = permissionSyncProvider;
    this.objectDatabaseDownloadHandlerProvider = objectDatabaseDownloadHandlerProvider;
    this.objectDatabaseUpdateHandlerProvider = objectDatabaseUpdateHandlerProvider;
    this.odbServiceProvider = odbServiceProvider;
    this.projectServiceProvider = projectServiceProvider;
    this.syncServiceProvider = syncServiceProvider;
  }

  /**
   * Static factory that only forwards the seven providers, in the same order, to the constructor.
   */
  public static MembersInjector<LoginActivity> create(Provider<SystemSync> systemSyncProvider,
      Provider<PermissionSync> permissionSyncProvider,
      Provider<ObjectDatabaseDownloadHandler> objectDatabaseDownloadHandlerProvider,
      Provider<ObjectDatabaseUpdateHandler> objectDatabaseUpdateHandlerProvider,
      Provider<OdbService> odbServiceProvider, Provider<ProjectService> projectServiceProvider,
      Provider<SyncService> syncServiceProvider) {
    return new LoginActivity_MembersInjector(systemSyncProvider, permissionSyncProvider, objectDatabaseDownloadHandlerProvider, objectDatabaseUpdateHandlerProvider, odbServiceProvider, projectServiceProvider, syncServiceProvider);
  }

  @Override
  public void injectMembers(LoginActivity instance) {
    // Each get() runs just before its setter. If a provider throws, fields set on earlier lines
    // keep their new values and later fields keep their old ones.
    injectSystemSync(instance, systemSyncProvider.get());
    injectPermissionSync(instance, permissionSyncProvider.get());
    // The download and update handlers come from two separate providers and are set as two
    // separate fields.
    injectObjectDatabaseDownloadHandler(instance, objectDatabaseDownloadHandlerProvider.get());
    injectObjectDatabaseUpdateHandler(instance, objectDatabaseUpdateHandlerProvider.get());
    injectOdbService(instance, odbServiceProvider.get());
    injectProjectService(instance, projectServiceProvider.get());
    // The sync service is set last, so it is the final field assigned once all providers have
    // succeeded.
    injectSyncService(instance, syncServiceProvider.get());
  }

  /**
   * Assigns with no null check, so passing null clears the field; the same holds for every setter
   * below.
   */
  public static void injectSystemSync(LoginActivity instance, SystemSync systemSync) {
    instance.systemSync = systemSync;
  }

  public static void injectPermissionSync(LoginActivity instance, PermissionSync permissionSync) {
    instance.permissionSync = permissionSync;
  }

  public static void injectObjectDatabaseDownloadHandler(LoginActivity instance,
      ObjectDatabaseDownloadHandler objectDatabaseDownloadHandler) {
    instance.objectDatabaseDownloadHandler = objectDatabaseDownloadHandler;
  }

  public static void injectObjectDatabaseUpdateHandler(LoginActivity instance,
      ObjectDatabaseUpdateHandler objectDatabaseUpdateHandler) {
    instance.objectDatabaseUpdateHandler = objectDatabaseUpdateHandler;
  }

  public static void injectOdbService(LoginActivity instance, OdbService odbService) {
    instance.odbService = odbService;
  }

  public static void injectProjectService(LoginActivity instance, ProjectService projectService) {
    instance.projectService = projectService;
  }

  public static void injectSyncService(LoginActivity instance, SyncService syncService) {
    instance.syncService = syncService;
  }
}
