/*
 * Declares the one method that injects dependencies into a SendUserDeviceDataJobIntentService
 * instance.
 */
package no.qualebex.collectorpro.domain;

public interface SendUserDeviceDataJobIntentService_GeneratedInjector {
  void injectSendUserDeviceDataJobIntentService(
      SendUserDeviceDataJobIntentService sendUserDeviceDataJobIntentService);
}
