/*
 * Injects the ActivityService and ExternalDataService fields of a WorkerActivitiesActivity through
 * Dagger's MembersInjector contract. create wraps the two providers; injectMembers asks each
 * provider for an instance on every call and assigns it through the static setters, which callers
 * can also use directly with instances they already hold.
 */
package no.qualebex.collectorpro.ui.workeractivities;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.network.retrofit.activity.ActivityService;
import no.qualebex.collectorpro.domain.network.retrofit.externaldata.ExternalDataService;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class WorkerActivitiesActivity_MembersInjector implements MembersInjector<WorkerActivitiesActivity> {
  private final Provider<ActivityService> activityServiceProvider;

  private final Provider<ExternalDataService> externalDataServiceProvider;

  public WorkerActivitiesActivity_MembersInjector(Provider<ActivityService> activityServiceProvider,
      Provider<ExternalDataService> externalDataServiceProvider) {
    this.activityServiceProvider = activityServiceProvider;
    this.externalDataServiceProvider = externalDataServiceProvider;
  }

  public static MembersInjector<WorkerActivitiesActivity> create(
      Provider<ActivityService> activityServiceProvider,
      Provider<ExternalDataService> externalDataServiceProvider) {
    return new WorkerActivitiesActivity_MembersInjector(activityServiceProvider, externalDataServiceProvider);
  }

  @Override
  public void injectMembers(WorkerActivitiesActivity instance) {
    // Each call fetches fresh from the providers, activity service first, so injecting twice
    // performs two lookups per field.
    injectActivityService(instance, activityServiceProvider.get());
    injectExternalDataService(instance, externalDataServiceProvider.get());
  }

  // Writes the field directly, so the activity's field must not be private.
  public static void injectActivityService(WorkerActivitiesActivity instance,
      ActivityService activityService) {
    instance.activityService = activityService;
  }

  public static void injectExternalDataService(WorkerActivitiesActivity instance,
      ExternalDataService externalDataService) {
    instance.externalDataService = externalDataService;
  }
}
