/*
 * Gives a SendFcmTokenService its UserService through Dagger. It keeps a Provider and, on
 * injectMembers, reads one value and assigns it to the service's field.
 */
package no.qualebex.collectorpro.pushnotification;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.network.retrofit.user.UserService;

public final class SendFcmTokenService_MembersInjector implements MembersInjector<SendFcmTokenService> {
  private final Provider<UserService> userServiceProvider;

  public SendFcmTokenService_MembersInjector(Provider<UserService> userServiceProvider) {
    this.userServiceProvider = userServiceProvider;
  }

  public static MembersInjector<SendFcmTokenService> create(
      Provider<UserService> userServiceProvider) {
    return new SendFcmTokenService_MembersInjector(userServiceProvider);
  }

  @Override
  public void injectMembers(SendFcmTokenService instance) {
    injectUserService(instance, userServiceProvider.get());
  }

  /**
   * Sets the field directly, so SendFcmTokenService must not make it private.
   */
  public static void injectUserService(SendFcmTokenService instance, UserService userService) {
    instance.userService = userService;
  }
}
