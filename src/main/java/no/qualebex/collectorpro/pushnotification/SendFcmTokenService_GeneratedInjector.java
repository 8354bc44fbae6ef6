/*
 * Declares the single hook that injects dependencies into a SendFcmTokenService.
 */
package no.qualebex.collectorpro.pushnotification;

public interface SendFcmTokenService_GeneratedInjector {
    void injectSendFcmTokenService(SendFcmTokenService sendFcmTokenService);
}
