/*
 * Supplies an FcmService with its five collaborators through Dagger: a status uploader, a
 * function-data service, system and permission sync objects, and a Firebase Retrofit service. The
 * constructor and create() only keep the Providers. Values are resolved later, when injectMembers
 * runs, and each is written straight into a field of the service by a matching static setter.
 * Those static setters also let a caller inject one field at a time.
 */
package no.qualebex.collectorpro.pushnotification;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.datasync.permissionsync.PermissionSync;
import no.qualebex.collectorpro.domain.datasync.systemsync.SystemSync;
import no.qualebex.collectorpro.domain.dataupload.uploaders.StatusUploader;
import no.qualebex.collectorpro.domain.network.retrofit.firebase.FirebaseRetrofitService;
import no.qualebex.collectorpro.domain.network.retrofit.functiondata.FunctionDataService;

/**
 * Each field stays the same after construction; only the object a Provider returns may differ from
 * one injection to the next.
 */
public final class FcmService_MembersInjector implements MembersInjector<FcmService> {
  private final Provider<StatusUploader> statusUploaderProvider;

  private final Provider<FunctionDataService> functionDataServiceProvider;

  private final Provider<SystemSync> systemSyncProvider;

  private final Provider<PermissionSync> permissionSyncProvider;

  private final Provider<FirebaseRetrofitService> firebaseRetrofitServiceProvider;

  public FcmService_MembersInjector(Provider<StatusUploader> statusUploaderProvider,
      Provider<FunctionDataService> functionDataServiceProvider,
      Provider<SystemSync> systemSyncProvider, Provider<PermissionSync> permissionSyncProvider,
      Provider<FirebaseRetrofitService> firebaseRetrofitServiceProvider) {
    this.statusUploaderProvider = statusUploaderProvider;
    this.functionDataServiceProvider = functionDataServiceProvider;
    this.systemSyncProvider = systemSyncProvider;
    this.permissionSyncProvider = permissionSyncProvider;
    this.firebaseRetrofitServiceProvider = firebaseRetrofitServiceProvider;
  }

  /**
   * A static factory that matches the constructor, which takes the five Providers in the same
   * order.
   */
  public static MembersInjector<FcmService> create(
      Provider<StatusUploader> statusUploaderProvider,
      Provider<FunctionDataService> functionDataServiceProvider,
      Provider<SystemSync> systemSyncProvider, Provider<PermissionSync> permissionSyncProvider,
      Provider<FirebaseRetrofitService> firebaseRetrofitServiceProvider) {
    return new FcmService_MembersInjector(statusUploaderProvider, functionDataServiceProvider, systemSyncProvider, permissionSyncProvider, firebaseRetrofitServiceProvider);
  }

  /**
   * Calls get() on every Provider once per injection, in the order of the fields. A Provider that
   * throws stops the work, and any later fields are left unset.
   */
  @Override
  public void injectMembers(FcmService instance) {
    injectStatusUploader(instance, statusUploaderProvider.get());
    injectFunctionDataService(instance, functionDataServiceProvider.get());
    injectSystemSync(instance, systemSyncProvider.get());
    injectPermissionSync(instance, permissionSyncProvider.get());
    injectFirebaseRetrofitService(instance, firebaseRetrofitServiceProvider.get());
  }

  /**
   * Each static setter assigns one field directly, so these fields in FcmService must not be
   * private.
   */
  public static void injectStatusUploader(FcmService instance, StatusUploader statusUploader) {
    instance.statusUploader = statusUploader;
  }

  public static void injectFunctionDataService(FcmService instance,
      FunctionDataService functionDataService) {
    instance.functionDataService = functionDataService;
  }

  public static void injectSystemSync(FcmService instance, SystemSync systemSync) {
    instance.systemSync = systemSync;
  }

  public static void injectPermissionSync(FcmService instance, PermissionSync permissionSync) {
    instance.permissionSync = permissionSync;
  }

  public static void injectFirebaseRetrofitService(FcmService instance,
      FirebaseRetrofitService firebaseRetrofitService) {
    instance.firebaseRetrofitService = firebaseRetrofitService;
  }
}
