/*
 * Supplies StatusImageUploader objects: create() always returns the one factory stored in
 * InstanceHolder, and get() builds a new uploader on each call through newInstance.
 */
package no.qualebex.collectorpro.domain.dataupload.uploaders;

import dagger.internal.Factory;

public final class StatusImageUploader_Factory implements Factory<StatusImageUploader> {
  @Override
  public StatusImageUploader get() {
    return newInstance();
  }

  public static StatusImageUploader_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static StatusImageUploader newInstance() {
    return new StatusImageUploader();
  }

  private static final class InstanceHolder {
    private static final StatusImageUploader_Factory INSTANCE = new StatusImageUploader_Factory();
  }
}
