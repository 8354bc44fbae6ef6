/*
 * Declares the hook through which a SearchDatafieldActivity receives its injected fields.
 */
package no.qualebex.collectorpro.ui.map.lookups;

public interface SearchDatafieldActivity_GeneratedInjector {
  void injectSearchDatafieldActivity(SearchDatafieldActivity searchDatafieldActivity);
}
