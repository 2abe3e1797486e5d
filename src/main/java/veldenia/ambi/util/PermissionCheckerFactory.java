/*
 * Supplies PermissionChecker instances for dependency injection, each using the Context the
 * provider returns at that call.
 */
package veldenia.ambi.util;

import android.content.Context;

public final class PermissionCheckerFactory implements dagger.internal.Factory<PermissionChecker> {

  private final javax.inject.Provider<Context> contextProvider;

  public PermissionCheckerFactory(javax.inject.Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  public static PermissionCheckerFactory create(javax.inject.Provider<Context> contextProvider) {
    return new PermissionCheckerFactory(contextProvider);
  }

  @Override
  public PermissionChecker get() {
    // A new checker is built on every call.
    return new PermissionChecker(contextProvider.get());
  }
}
