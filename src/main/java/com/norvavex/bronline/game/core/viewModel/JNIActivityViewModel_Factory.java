/*
 * Dagger-generated factory that builds a JNIActivityViewModel from two Api providers; the
 * annotation records the BackupUrlAPI qualifier used for one of them. Each get() pulls a value
 * from both providers and constructs a new view model, while the static create and newInstance let
 * generated code build the factory or the view model directly.
 */
package com.norvavex.bronline.game.core.viewModel;

import com.norvavex.bronline.launcher.network.Api;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata("com.norvavex.bronline.launcher.di.BackupUrlAPI")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class JNIActivityViewModel_Factory implements Factory<JNIActivityViewModel> {
  public final Provider<Api> mainResponseProvider;

  public final Provider<Api> backupResponseProvider;

  public JNIActivityViewModel_Factory(Provider<Api> mainResponseProvider,
      Provider<Api> backupResponseProvider) {
    this.mainResponseProvider = mainResponseProvider;
    this.backupResponseProvider = backupResponseProvider;
  }

  @Override
  public JNIActivityViewModel get() {
    // Providers are queried in constructor order, main then backup; whether they hand back shared
    // or fresh Api objects depends on their bindings.
    return newInstance(mainResponseProvider.get(), backupResponseProvider.get());
  }

  public static JNIActivityViewModel_Factory create(Provider<Api> mainResponseProvider,
      Provider<Api> backupResponseProvider) {
    return new JNIActivityViewModel_Factory(mainResponseProvider, backupResponseProvider);
  }

  // Takes ready Api objects, so callers that already hold them skip the providers entirely.
  public static JNIActivityViewModel newInstance(Api mainResponse, Api backupResponse) {
    return new JNIActivityViewModel(mainResponse, backupResponse);
  }
}
