/*
 * Sets a CarLoginActivity's carService field: injectMembers pulls a CarService from the provider
 * given at construction and passes it to the static injectCarService, which assigns the field
 * directly.
 */
package no.qualebex.collectorpro.ui.carlogin;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.network.retrofit.car.CarService;

public final class CarLoginActivity_MembersInjector implements MembersInjector<CarLoginActivity> {
  private final Provider<CarService> carServiceProvider;

  public CarLoginActivity_MembersInjector(Provider<CarService> carServiceProvider) {
    this.carServiceProvider = carServiceProvider;
  }

  public static MembersInjector<CarLoginActivity> create(Provider<CarService> carServiceProvider) {
    return new CarLoginActivity_MembersInjector(carServiceProvider);
  }

  @Override
  public void injectMembers(CarLoginActivity instance) {
    // The provider is asked again on each call, so the activity gets whatever instance the
    // provider returns at that moment.
    injectCarService(instance, carServiceProvider.get());
  }

  public static void injectCarService(CarLoginActivity instance, CarService carService) {
    instance.carService = carService;
  }
}
