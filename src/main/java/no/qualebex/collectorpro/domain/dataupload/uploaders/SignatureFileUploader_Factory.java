package no.qualebex.collectorpro.domain.dataupload.uploaders;

import dagger.internal.Factory;

/**
 * Supplies SignatureFileUploader objects, which need no dependencies; create() returns the single
 * factory kept by InstanceHolder, and every get() or newInstance() call builds a fresh uploader.
 */
public final class SignatureFileUploader_Factory implements Factory<SignatureFileUploader> {
  @Override
  public SignatureFileUploader get() {
    return newInstance();
  }

  public static SignatureFileUploader_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SignatureFileUploader newInstance() {
    return new SignatureFileUploader();
  }

  private static final class InstanceHolder {
    private static final SignatureFileUploader_Factory INSTANCE = new SignatureFileUploader_Factory();
  }
}
