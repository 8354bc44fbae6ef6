/*
 * Sets an NvdbObjectSelectorActivity's nvdbService field: injectMembers pulls an NvdbService from
 * the provider held since construction and hands it to the static injectNvdbService, which assigns
 * the field directly.
 */
package no.qualebex.collectorpro.ui.datafields.subactivities.nvdb;

import dagger.MembersInjector;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.network.retrofit.nvdb.NvdbService;

public final class NvdbObjectSelectorActivity_MembersInjector implements MembersInjector<NvdbObjectSelectorActivity> {
  private final Provider<NvdbService> nvdbServiceProvider;

  public NvdbObjectSelectorActivity_MembersInjector(Provider<NvdbService> nvdbServiceProvider) {
    this.nvdbServiceProvider = nvdbServiceProvider;
  }

  public static MembersInjector<NvdbObjectSelectorActivity> create(
      Provider<NvdbService> nvdbServiceProvider) {
    return new NvdbObjectSelectorActivity_MembersInjector(nvdbServiceProvider);
  }

  @Override
  public void injectMembers(NvdbObjectSelectorActivity instance) {
    // The provider is asked once per injection, and whether instances are reused depends on the
    // provider.
    injectNvdbService(instance, nvdbServiceProvider.get());
  }

  public static void injectNvdbService(NvdbObjectSelectorActivity instance, NvdbService nvdbService) {
    // Because the field is assigned directly, nvdbService must not be private in the activity.
    instance.nvdbService = nvdbService;
  }
}
