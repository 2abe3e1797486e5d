package veldenia.ambi.util;

import veldenia.ambi.model.DeviceVariants;

public final class DocumentFolderFactory implements c.b.d_2<DocumentFolder> {

  private final d.a.a_2<DeviceVariants.VariantSelection> provider;

  public DocumentFolderFactory(d.a.a_2<DeviceVariants.VariantSelection> provider) {
    this.provider = provider;
  }

  public static DocumentFolderFactory create(d.a.a_2<DeviceVariants.VariantSelection> provider) {
    return new DocumentFolderFactory(provider);
  }

  @Override
  public DocumentFolder get() {
    // A new DocumentFolder per get(), using the provider's current variant selection.
    return new DocumentFolder(provider.get());
  }
}
