/*
 * Declares the one method that supplies a ChangeStatusDialogFragment's injected fields.
 */
package no.qualebex.collectorpro.ui.dialogs;

public interface ChangeStatusDialogFragment_GeneratedInjector {
  void injectChangeStatusDialogFragment(ChangeStatusDialogFragment changeStatusDialogFragment);
}
