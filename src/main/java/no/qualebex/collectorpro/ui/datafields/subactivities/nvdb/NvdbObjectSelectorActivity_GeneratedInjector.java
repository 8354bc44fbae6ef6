/*
 * Declares the one method that supplies an NvdbObjectSelectorActivity's injected fields.
 */
package no.qualebex.collectorpro.ui.datafields.subactivities.nvdb;

public interface NvdbObjectSelectorActivity_GeneratedInjector {
  void injectNvdbObjectSelectorActivity(NvdbObjectSelectorActivity nvdbObjectSelectorActivity);
}
