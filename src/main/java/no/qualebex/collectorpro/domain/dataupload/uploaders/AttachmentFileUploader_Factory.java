/*
 * Supplies AttachmentFileUploader objects, which take no dependencies. create() returns one shared
 * factory kept in a holder class, while get() and newInstance() build a new uploader on every
 * call.
 */
package no.qualebex.collectorpro.domain.dataupload.uploaders;

import dagger.internal.Factory;

public final class AttachmentFileUploader_Factory implements Factory<AttachmentFileUploader> {
  @Override
  public AttachmentFileUploader get() {
    return newInstance();
  }

  public static AttachmentFileUploader_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AttachmentFileUploader newInstance() {
    return new AttachmentFileUploader();
  }

  private static final class InstanceHolder {
    /**
     * The holder class is loaded only when create() first reads INSTANCE, and JVM class
     * initialization makes sure this happens once, even across threads.
     */
    private static final AttachmentFileUploader_Factory INSTANCE = new AttachmentFileUploader_Factory();
  }
}
