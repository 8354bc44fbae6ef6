/*
 * Sets the shortcut dialog's external data service field from a provider. Each `injectMembers`
 * call asks the provider for an instance, then assigns it through the static helper, which other
 * injectors can also call directly.
 */
package no.qualebex.collectorpro.ui.dialogs.activitydialogs;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

import no.qualebex.collectorpro.domain.network.retrofit.externaldata.ExternalDataService;

@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ActivityShortcutActivityDialog_MembersInjector implements MembersInjector<ActivityShortcutActivityDialog> {
  // Provider is held rather than an instance, so each injection gets whatever the provider
  // supplies at that moment.
  private final Provider<ExternalDataService> externalDataServiceProvider;

  public ActivityShortcutActivityDialog_MembersInjector(
      Provider<ExternalDataService> externalDataServiceProvider) {
    this.externalDataServiceProvider = externalDataServiceProvider;
  }

  public static MembersInjector<ActivityShortcutActivityDialog> create(
      Provider<ExternalDataService> externalDataServiceProvider) {
    return new ActivityShortcutActivityDialog_MembersInjector(externalDataServiceProvider);
  }

  @Override
  public void injectMembers(ActivityShortcutActivityDialog instance) {
    // Runs on every injection; the field is set after construction, so it is unset until this
    // call.
    injectExternalDataService(instance, externalDataServiceProvider.get());
  }

  @InjectedFieldSignature("no.qualebex.collectorpro.ui.dialogs.activitydialogs.ActivityShortcutActivityDialog.externalDataService")
  public static void injectExternalDataService(ActivityShortcutActivityDialog instance,
      ExternalDataService externalDataService) {
    // Writes the field directly, so the field must not be private in the dialog.
    instance.externalDataService = externalDataService;
  }
}
