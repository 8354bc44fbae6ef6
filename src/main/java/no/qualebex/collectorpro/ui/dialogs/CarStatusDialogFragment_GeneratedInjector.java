/*
 * Declares the one method that supplies a CarStatusDialogFragment's injected fields.
 */
package no.qualebex.collectorpro.ui.dialogs;

public interface CarStatusDialogFragment_GeneratedInjector {
  void injectCarStatusDialogFragment(CarStatusDialogFragment carStatusDialogFragment);
}
