/*
 * Dagger-generated factory for BlackPassTasksViewModel with a single BlackPassActionWithJSON
 * provider. Each get() fetches a value from that provider and wraps it in a newly constructed view
 * model.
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
public final class BlackPassTasksViewModel_Factory implements Factory<BlackPassTasksViewModel> {
  public final Provider<BlackPassActionWithJSON> actionWithJsonProvider;

  public BlackPassTasksViewModel_Factory(Provider<BlackPassActionWithJSON> actionWithJsonProvider) {
    this.actionWithJsonProvider = actionWithJsonProvider;
  }

  @Override
  public BlackPassTasksViewModel get() {
    // Each call yields a separate view model; sharing of the action object depends on the
    // provider.
    return newInstance(actionWithJsonProvider.get());
  }

  public static BlackPassTasksViewModel_Factory create(
      Provider<BlackPassActionWithJSON> actionWithJsonProvider) {
    return new BlackPassTasksViewModel_Factory(actionWithJsonProvider);
  }

  // Skips the provider, taking an already resolved action object.
  public static BlackPassTasksViewModel newInstance(BlackPassActionWithJSON actionWithJson) {
    return new BlackPassTasksViewModel(actionWithJson);
  }
}
