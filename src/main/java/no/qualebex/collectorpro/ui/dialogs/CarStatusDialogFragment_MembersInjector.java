/*
 * Sets a CarStatusDialogFragment's carService field: injectMembers takes a CarService from the
 * stored provider and passes it to the static injectCarService, which writes the field directly.
 */
package no.qualebex.collectorpro.ui.dialogs;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.network.retrofit.car.CarService;

public final class CarStatusDialogFragment_MembersInjector implements MembersInjector<CarStatusDialogFragment> {
  private final Provider<CarService> carServiceProvider;

  public CarStatusDialogFragment_MembersInjector(Provider<CarService> carServiceProvider) {
    this.carServiceProvider = carServiceProvider;
  }

  public static MembersInjector<CarStatusDialogFragment> create(
      Provider<CarService> carServiceProvider) {
    return new CarStatusDialogFragment_MembersInjector(carServiceProvider);
  }

  @Override
  public void injectMembers(CarStatusDialogFragment instance) {
    injectCarService(instance, carServiceProvider.get());
  }

  public static void injectCarService(CarStatusDialogFragment instance, CarService carService) {
    // Because the field is written directly, carService must not be private in the fragment.
    instance.carService = carService;
  }
}
