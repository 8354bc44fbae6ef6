/*
 * Registers the worker's assisted factory in a string-keyed map under the worker's fully qualified
 * class name, so looking up that name yields the factory that builds it.
 */
package no.qualebex.collectorpro;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface CheckQueueAndStoppedServicesWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("no.qualebex.collectorpro.CheckQueueAndStoppedServicesWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      CheckQueueAndStoppedServicesWorker_AssistedFactory factory);
}
