/*
 * Dagger-generated factory for BlackPassMainViewModel, which needs both a BlackPassActionWithJSON
 * and a StringResource. Both providers are stored at construction and read on each get(), and the
 * two results go to the view model constructor in that order; create builds a factory and
 * newInstance builds a view model straight from given objects.
 */
package com.norvavex.bronline.game.gui.blackpass.viewmodel;

import com.norvavex.bronline.game.core.resources.StringResource;
import com.norvavex.bronline.game.gui.blackpass.network.BlackPassActionWithJSON;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class BlackPassMainViewModel_Factory implements Factory<BlackPassMainViewModel> {
  public final Provider<BlackPassActionWithJSON> actionWithJsonProvider;

  public final Provider<StringResource> stringResourceProvider;

  public BlackPassMainViewModel_Factory(Provider<BlackPassActionWithJSON> actionWithJsonProvider,
      Provider<StringResource> stringResourceProvider) {
    this.actionWithJsonProvider = actionWithJsonProvider;
    this.stringResourceProvider = stringResourceProvider;
  }

  @Override
  public BlackPassMainViewModel get() {
    // Action provider is read before the string resource provider, matching the constructor
    // parameter order.
    return newInstance(actionWithJsonProvider.get(), stringResourceProvider.get());
  }

  public static BlackPassMainViewModel_Factory create(
      Provider<BlackPassActionWithJSON> actionWithJsonProvider,
      Provider<StringResource> stringResourceProvider) {
    return new BlackPassMainViewModel_Factory(actionWithJsonProvider, stringResourceProvider);
  }

  // Takes both dependencies already resolved, so tests or generated code can build the view model
  // without providers.
  public static BlackPassMainViewModel newInstance(BlackPassActionWithJSON actionWithJson,
      StringResource stringResource) {
    return new BlackPassMainViewModel(actionWithJson, stringResource);
  }
}
