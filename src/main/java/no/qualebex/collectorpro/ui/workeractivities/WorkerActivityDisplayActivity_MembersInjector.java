/*
 * Injects the ExternalDataService field of a WorkerActivityDisplayActivity through Dagger's
 * MembersInjector contract: create stores the provider, and each injectMembers call fetches an
 * instance from it and assigns the field through the static setter.
 */
package no.qualebex.collectorpro.ui.workeractivities;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.network.retrofit.externaldata.ExternalDataService;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class WorkerActivityDisplayActivity_MembersInjector implements MembersInjector<WorkerActivityDisplayActivity> {
  private final Provider<ExternalDataService> externalDataServiceProvider;

  public WorkerActivityDisplayActivity_MembersInjector(
      Provider<ExternalDataService> externalDataServiceProvider) {
    this.externalDataServiceProvider = externalDataServiceProvider;
  }

  public static MembersInjector<WorkerActivityDisplayActivity> create(
      Provider<ExternalDataService> externalDataServiceProvider) {
    return new WorkerActivityDisplayActivity_MembersInjector(externalDataServiceProvider);
  }

  @Override
  public void injectMembers(WorkerActivityDisplayActivity instance) {
    // A provider lookup happens on each injection, so injecting twice fetches twice.
    injectExternalDataService(instance, externalDataServiceProvider.get());
  }

  // Assigns the field directly, so it must not be private; callers already holding a service can
  // use this without a provider.
  public static void injectExternalDataService(WorkerActivityDisplayActivity instance,
      ExternalDataService externalDataService) {
    instance.externalDataService = externalDataService;
  }
}
