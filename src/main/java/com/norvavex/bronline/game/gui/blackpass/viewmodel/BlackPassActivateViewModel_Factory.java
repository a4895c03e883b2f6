/*
 * Dagger-generated factory for BlackPassActivateViewModel with a single BlackPassActionWithJSON
 * provider. Each get() asks the provider for a value and passes it to a newly constructed view
 * model, so repeated calls give distinct view models.
 */
package com.norvavex.bronline.game.gui.blackpass.viewmodel;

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
public final class BlackPassActivateViewModel_Factory implements Factory<BlackPassActivateViewModel> {
  public final Provider<BlackPassActionWithJSON> actionWithJsonProvider;

  public BlackPassActivateViewModel_Factory(
      Provider<BlackPassActionWithJSON> actionWithJsonProvider) {
    this.actionWithJsonProvider = actionWithJsonProvider;
  }

  @Override
  public BlackPassActivateViewModel get() {
    // The provider is read on every call rather than once at construction, so its binding decides
    // whether the action object is shared.
    return newInstance(actionWithJsonProvider.get());
  }

  public static BlackPassActivateViewModel_Factory create(
      Provider<BlackPassActionWithJSON> actionWithJsonProvider) {
    return new BlackPassActivateViewModel_Factory(actionWithJsonProvider);
  }

  // Builds the view model from an action object the caller already has, without a provider.
  public static BlackPassActivateViewModel newInstance(BlackPassActionWithJSON actionWithJson) {
    return new BlackPassActivateViewModel(actionWithJson);
  }
}
