/*
 * Supplies a TripService for dependency injection: get() pulls a Retrofit from the injected
 * provider on every call and hands it to ApiModule.INSTANCE.provideTripService, which returns the
 * service.
 */
package no.qualebex.collectorpro.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.network.retrofit.trip.TripService;

import retrofit2.Retrofit;

public final class ApiModule_ProvideTripServiceFactory implements Factory<TripService> {
  private final Provider<Retrofit> retrofitProvider;

  public ApiModule_ProvideTripServiceFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public TripService get() {
    // Nothing is cached here, so each get() fetches a Retrofit again and asks the module for a new
    // result.
    return provideTripService(retrofitProvider.get());
  }

  public static ApiModule_ProvideTripServiceFactory create(Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideTripServiceFactory(retrofitProvider);
  }

  public static TripService provideTripService(Retrofit retrofit) {
    // If the module method returns null, checkNotNullFromProvides throws instead of passing it on,
    // so callers of get() never receive a null TripService.
    return Preconditions.checkNotNullFromProvides(ApiModule.INSTANCE.provideTripService(retrofit));
  }
}
