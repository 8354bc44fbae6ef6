/*
 * Sets the logout dialog's user service field from a provider. Each `injectMembers` call fetches
 * an instance from the provider and assigns it through the static helper, which other injectors
 * can also call directly.
 */
package no.qualebex.collectorpro.ui.dialogs.activitydialogs;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.network.retrofit.user.UserService;

@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class LogOutActivityDialog_MembersInjector implements MembersInjector<LogOutActivityDialog> {
  // Provider is kept rather than an instance, so every injection asks for a fresh lookup.
  private final Provider<UserService> userServiceProvider;

  public LogOutActivityDialog_MembersInjector(Provider<UserService> userServiceProvider) {
    this.userServiceProvider = userServiceProvider;
  }

  public static MembersInjector<LogOutActivityDialog> create(
      Provider<UserService> userServiceProvider) {
    return new LogOutActivityDialog_MembersInjector(userServiceProvider);
  }

  @Override
  public void injectMembers(LogOutActivityDialog instance) {
    // The field stays unset until this runs after the activity is constructed.
    injectUserService(instance, userServiceProvider.get());
  }

  @InjectedFieldSignature("no.qualebex.collectorpro.ui.dialogs.activitydialogs.LogOutActivityDialog.userService")
  public static void injectUserService(LogOutActivityDialog instance, UserService userService) {
    // Direct field write, which requires the field to be visible from this package.
    instance.userService = userService;
  }
}
