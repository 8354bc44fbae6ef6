/*
 * Hilt entry point for the shortcut dialog activity, installed in the activity component, whose
 * single method lets that component fill the dialog's injected fields when the activity is
 * created.
 */
package no.qualebex.collectorpro.ui.dialogs.activitydialogs;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = ActivityShortcutActivityDialog.class
)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface ActivityShortcutActivityDialog_GeneratedInjector {
  void injectActivityShortcutActivityDialog(ActivityShortcutActivityDialog activityShortcutActivityDialog);
}
