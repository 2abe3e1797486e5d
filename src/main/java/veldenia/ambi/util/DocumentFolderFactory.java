/*
 * Supplies DocumentFolder instances for dependency injection, each built with the variant
 * selection the provider returns at that call.
 */
package veldenia.ambi.util;

import veldenia.ambi.model.DeviceVariants;

public final class DocumentFolderFactory implements dagger.internal.Factory<DocumentFolder> {

  private final javax.inject.Provider<DeviceVariants.VariantSelection> provider;

  public DocumentFolderFactory(javax.inject.Provider<DeviceVariants.VariantSelection> provider) {
    this.provider = provider;
  }

  public static DocumentFolderFactory create(javax.inject.Provider<DeviceVariants.VariantSelection> provider) {
    return new DocumentFolderFactory(provider);
  }

  @Override
  public DocumentFolder get() {
    return new DocumentFolder(provider.get());
  }
}
