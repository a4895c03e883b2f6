/*
 * Dagger-generated factory for BlackPassRatingViewModel with one BlackPassActionWithJSON provider.
 * Every get() reads the provider once and constructs a new view model from the result.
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
public final class BlackPassRatingViewModel_Factory implements Factory<BlackPassRatingViewModel> {
  public final Provider<BlackPassActionWithJSON> actionWithJsonProvider;

  public BlackPassRatingViewModel_Factory(
      Provider<BlackPassActionWithJSON> actionWithJsonProvider) {
    this.actionWithJsonProvider = actionWithJsonProvider;
  }

  @Override
  public BlackPassRatingViewModel get() {
    // Provider is consulted per call, so the action object's lifetime follows its binding, not
    // this factory.
    return newInstance(actionWithJsonProvider.get());
  }

  public static BlackPassRatingViewModel_Factory create(
      Provider<BlackPassActionWithJSON> actionWithJsonProvider) {
    return new BlackPassRatingViewModel_Factory(actionWithJsonProvider);
  }

  // Builds the view model from an action object the caller already holds.
  public static BlackPassRatingViewModel newInstance(BlackPassActionWithJSON actionWithJson) {
    return new BlackPassRatingViewModel(actionWithJson);
  }
}
