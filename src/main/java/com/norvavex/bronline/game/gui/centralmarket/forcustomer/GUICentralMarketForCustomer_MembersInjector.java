/*
 * Fills the viewModelFactory field of a GUICentralMarketForCustomer that already exists.
 * injectMembers takes one MainViewModelFactory for CentralMarketForCustomerViewModel from the
 * stored provider and hands it to injectViewModelFactory, which writes the field directly. This
 * has to run after the screen object is constructed and before that object reads viewModelFactory,
 * since nothing else here sets the field.
 */
package com.norvavex.bronline.game.gui.centralmarket.forcustomer;

import com.norvavex.bronline.game.gui.centralmarket.forcustomer.viewModel.CentralMarketForCustomerViewModel;
import com.norvavex.bronline.launcher.viewmodel.MainViewModelFactory;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class GUICentralMarketForCustomer_MembersInjector implements MembersInjector<GUICentralMarketForCustomer> {
  public final Provider<MainViewModelFactory<CentralMarketForCustomerViewModel>> viewModelFactoryProvider;

  public GUICentralMarketForCustomer_MembersInjector(
      Provider<MainViewModelFactory<CentralMarketForCustomerViewModel>> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<GUICentralMarketForCustomer> create(
      Provider<MainViewModelFactory<CentralMarketForCustomerViewModel>> viewModelFactoryProvider) {
    return new GUICentralMarketForCustomer_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(GUICentralMarketForCustomer instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("com.norvavex.bronline.game.gui.centralmarket.forcustomer.GUICentralMarketForCustomer.viewModelFactory")
  public static void injectViewModelFactory(GUICentralMarketForCustomer instance,
      MainViewModelFactory<CentralMarketForCustomerViewModel> viewModelFactory) {
    // This is a plain field assignment, so viewModelFactory on the target must not be private; the
    // annotation above records the exact field this method writes.
    instance.viewModelFactory = viewModelFactory;
  }
}
