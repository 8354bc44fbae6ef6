/*
 * Fills the userService field of a SendUserDeviceDataJobIntentService from an injected provider.
 * injectMembers takes one UserService from the provider per call and writes it through
 * injectUserService. injectUserService can also be called directly with an instance already in
 * hand. It assigns the field directly, so the field must be reachable from this package.
 */
package no.qualebex.collectorpro.domain;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.network.retrofit.user.UserService;

public final class SendUserDeviceDataJobIntentService_MembersInjector implements MembersInjector<SendUserDeviceDataJobIntentService> {
  private final Provider<UserService> userServiceProvider;

  public SendUserDeviceDataJobIntentService_MembersInjector(
      Provider<UserService> userServiceProvider) {
    this.userServiceProvider = userServiceProvider;
  }

  public static MembersInjector<SendUserDeviceDataJobIntentService> create(
      Provider<UserService> userServiceProvider) {
    return new SendUserDeviceDataJobIntentService_MembersInjector(userServiceProvider);
  }

  @Override
  public void injectMembers(SendUserDeviceDataJobIntentService instance) {
    injectUserService(instance, userServiceProvider.get());
  }

  public static void injectUserService(SendUserDeviceDataJobIntentService instance,
      UserService userService) {
    instance.userService = userService;
  }
}
