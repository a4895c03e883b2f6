/*
 * Builds CentralMarketForCustomerViewModel objects for Dagger. get resolves one ActionWithJson
 * from the stored provider and passes it through newInstance to the view model constructor.
 */
package com.norvavex.bronline.game.gui.centralmarket.forcustomer.viewModel;

import com.norvavex.bronline.game.gui.centralmarket.forcustomer.network.ActionWithJson;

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
public final class CentralMarketForCustomerViewModel_Factory implements Factory<CentralMarketForCustomerViewModel> {
  public final Provider<ActionWithJson> actionWithJsonProvider;

  public CentralMarketForCustomerViewModel_Factory(
      Provider<ActionWithJson> actionWithJsonProvider) {
    this.actionWithJsonProvider = actionWithJsonProvider;
  }

  @Override
  public CentralMarketForCustomerViewModel get() {
    return newInstance(actionWithJsonProvider.get());
  }

  public static CentralMarketForCustomerViewModel_Factory create(
      Provider<ActionWithJson> actionWithJsonProvider) {
    return new CentralMarketForCustomerViewModel_Factory(actionWithJsonProvider);
  }

  // Static, so a component can build the view model from an ActionWithJson it has already
  // resolved, without a provider.
  public static CentralMarketForCustomerViewModel newInstance(ActionWithJson actionWithJson) {
    return new CentralMarketForCustomerViewModel(actionWithJson);
  }
}
