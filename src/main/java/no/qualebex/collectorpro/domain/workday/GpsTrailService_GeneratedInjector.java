/*
 * Declares the single hook that injects dependencies into a GpsTrailService.
 */
package no.qualebex.collectorpro.domain.workday;

public interface GpsTrailService_GeneratedInjector {
    void injectGpsTrailService(GpsTrailService gpsTrailService);
}
