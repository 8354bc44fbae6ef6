/*
 * Declares the single hook that injects dependencies into a TripLocationService.
 */
package no.qualebex.collectorpro.domain.workday;

public interface TripLocationService_GeneratedInjector {
    void injectTripLocationService(TripLocationService tripLocationService);
}
