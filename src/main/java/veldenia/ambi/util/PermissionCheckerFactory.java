package veldenia.ambi.util;

import android.content.Context;

public final class PermissionCheckerFactory implements c.b.d_2<PermissionChecker> {

  private final d.a.a_2<Context> contextProvider;

  public PermissionCheckerFactory(d.a.a_2<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  public static PermissionCheckerFactory create(d.a.a_2<Context> contextProvider) {
    return new PermissionCheckerFactory(contextProvider);
  }

  @Override
  public PermissionChecker get() {
    // Each get() builds a new checker with the context from the provider.
    return new PermissionChecker(contextProvider.get());
  }
}
