/*
 * Declares the single hook that injects dependencies into an FcmService.
 */
package no.qualebex.collectorpro.pushnotification;

public interface FcmService_GeneratedInjector {
    void injectFcmService(FcmService fcmService);
}
