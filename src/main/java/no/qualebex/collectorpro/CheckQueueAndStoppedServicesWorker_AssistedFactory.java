/*
 * Hilt worker-factory type for CheckQueueAndStoppedServicesWorker, implemented by
 * CheckQueueAndStoppedServicesWorker_AssistedFactory_Impl.
 */
package no.qualebex.collectorpro;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface CheckQueueAndStoppedServicesWorker_AssistedFactory extends WorkerAssistedFactory<CheckQueueAndStoppedServicesWorker> {
}
