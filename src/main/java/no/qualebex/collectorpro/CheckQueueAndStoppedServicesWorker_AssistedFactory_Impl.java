/*
 * Implements the worker factory by forwarding each create call, with its context and worker
 * parameters, to CheckQueueAndStoppedServicesWorker_Factory. The two static methods wrap a fresh
 * instance in an InstanceFactory so Dagger can hold it as a provider.
 */
package no.qualebex.collectorpro;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class CheckQueueAndStoppedServicesWorker_AssistedFactory_Impl implements CheckQueueAndStoppedServicesWorker_AssistedFactory {
    private final CheckQueueAndStoppedServicesWorker_Factory delegateFactory;

    CheckQueueAndStoppedServicesWorker_AssistedFactory_Impl(CheckQueueAndStoppedServicesWorker_Factory delegateFactory) {
        this.delegateFactory = delegateFactory;
    }

    @Override // androidx.hilt.work.WorkerAssistedFactory
    public CheckQueueAndStoppedServicesWorker create(Context context, WorkerParameters params) {
        // Passes both runtime arguments on unchanged, and the delegate builds the worker from
        // them.
        return this.delegateFactory.get(context, params);
    }

    /**
     * Each call makes a new Impl, but the returned provider yields that one instance on every get.
     * This overload returns the javax.inject type.
     */
    public static Provider<CheckQueueAndStoppedServicesWorker_AssistedFactory> create(CheckQueueAndStoppedServicesWorker_Factory delegateFactory) {
        return InstanceFactory.create(new CheckQueueAndStoppedServicesWorker_AssistedFactory_Impl(delegateFactory));
    }

    /**
     * Same as create, but typed as dagger.internal.Provider for callers that need Dagger's own
     * provider type.
     */
    public static dagger.internal.Provider<CheckQueueAndStoppedServicesWorker_AssistedFactory> createFactoryProvider(CheckQueueAndStoppedServicesWorker_Factory delegateFactory) {
        return InstanceFactory.create(new CheckQueueAndStoppedServicesWorker_AssistedFactory_Impl(delegateFactory));
    }
}
