/*
 * Builds CentralMarketForOwnerViewModel objects for Dagger. get resolves one ActionWithJSON, the
 * type from the forowner network package, and newInstance passes it to the view model constructor.
 */
package com.norvavex.bronline.game.gui.centralmarket.forowner.viewModel;

import com.norvavex.bronline.game.gui.centralmarket.forowner.network.ActionWithJSON;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CentralMarketForOwnerViewModel_Factory implements Factory<CentralMarketForOwnerViewModel> {
  // Stays unresolved until get is called.
  public final Provider<ActionWithJSON> actionWithJSONProvider;

  public CentralMarketForOwnerViewModel_Factory(
      Provider<ActionWithJSON> actionWithJSONProvider) {
    this.actionWithJSONProvider = actionWithJSONProvider;
  }

  @Override
  public CentralMarketForOwnerViewModel get() {
    return newInstance(actionWithJSONProvider.get());
  }

  public static CentralMarketForOwnerViewModel_Factory create(
      Provider<ActionWithJSON> actionWithJSONProvider) {
    return new CentralMarketForOwnerViewModel_Factory(actionWithJSONProvider);
  }

  public static CentralMarketForOwnerViewModel newInstance(ActionWithJSON actionWithJSON) {
    return new CentralMarketForOwnerViewModel(actionWithJSON);
  }
}
