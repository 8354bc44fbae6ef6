/*
 * Supplies ImageFileUploader objects: create() always hands out the one factory held in
 * InstanceHolder, and get() delegates to newInstance, which builds a new uploader each time.
 */
package no.qualebex.collectorpro.domain.dataupload.uploaders;

import dagger.internal.Factory;

public final class ImageFileUploader_Factory implements Factory<ImageFileUploader> {
  @Override
  public ImageFileUploader get() {
    return newInstance();
  }

  public static ImageFileUploader_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ImageFileUploader newInstance() {
    return new ImageFileUploader();
  }

  private static final class InstanceHolder {
    private static final ImageFileUploader_Factory INSTANCE = new ImageFileUploader_Factory();
  }
}
