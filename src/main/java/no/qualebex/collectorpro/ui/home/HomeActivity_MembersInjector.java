/*
 * Fills the activityService field of a HomeActivity. The provider passed in at construction is
 * kept, asked for a service on each injectMembers call, and the result is handed to the static
 * setter that writes the field.
 */
package no.qualebex.collectorpro.ui.home;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.network.retrofit.activity.ActivityService;

public final class HomeActivity_MembersInjector implements MembersInjector<HomeActivity> {
  private final Provider<ActivityService> activityServiceProvider;

  public HomeActivity_MembersInjector(Provider<ActivityService> activityServiceProvider) {
    this.activityServiceProvider = activityServiceProvider;
  }

  public static MembersInjector<HomeActivity> create(
      Provider<ActivityService> activityServiceProvider) {
    return new HomeActivity_MembersInjector(activityServiceProvider);
  }

  @Override
  public void injectMembers(HomeActivity instance) {
    // Draws a fresh value from the provider on every call, so whether activities share one service
    // depends on how the provider is bound.
    injectActivityService(instance, activityServiceProvider.get());
  }

  public static void injectActivityService(HomeActivity instance,
      ActivityService activityService) {
    // Plain assignment with no null check, so a null argument leaves the field null.
    instance.activityService = activityService;
  }
}
