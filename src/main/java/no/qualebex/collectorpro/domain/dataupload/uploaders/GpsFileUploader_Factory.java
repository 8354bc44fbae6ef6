/*
 * Supplies GpsFileUploader objects with no dependencies: every create() call returns the single
 * factory held in InstanceHolder, and each get() builds a new GpsFileUploader.
 */
package no.qualebex.collectorpro.domain.dataupload.uploaders;

import dagger.internal.Factory;

public final class GpsFileUploader_Factory implements Factory<GpsFileUploader> {
  @Override
  public GpsFileUploader get() {
    return newInstance();
  }

  public static GpsFileUploader_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static GpsFileUploader newInstance() {
    return new GpsFileUploader();
  }

  private static final class InstanceHolder {
    private static final GpsFileUploader_Factory INSTANCE = new GpsFileUploader_Factory();
  }
}
