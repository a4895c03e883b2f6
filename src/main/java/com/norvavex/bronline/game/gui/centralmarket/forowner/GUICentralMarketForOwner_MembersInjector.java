/*
 * Writes the viewModelFactory field of an existing GUICentralMarketForOwner. injectMembers
 * resolves one MainViewModelFactory for CentralMarketForOwnerViewModel from the provider given to
 * create or to the constructor, and passes it to injectViewModelFactory, which assigns the field.
 * The call must come after the object is constructed and before it reads viewModelFactory.
 */
package com.norvavex.bronline.game.gui.centralmarket.forowner;

import com.norvavex.bronline.game.gui.centralmarket.forowner.viewModel.CentralMarketForOwnerViewModel;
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
public final class GUICentralMarketForOwner_MembersInjector implements MembersInjector<GUICentralMarketForOwner> {
  public final Provider<MainViewModelFactory<CentralMarketForOwnerViewModel>> viewModelFactoryProvider;

  public GUICentralMarketForOwner_MembersInjector(
      Provider<MainViewModelFactory<CentralMarketForOwnerViewModel>> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<GUICentralMarketForOwner> create(
      Provider<MainViewModelFactory<CentralMarketForOwnerViewModel>> viewModelFactoryProvider) {
    return new GUICentralMarketForOwner_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(GUICentralMarketForOwner instance) {
    // The provider is asked again on every injectMembers call, so injecting the same object twice
    // replaces the field with whatever the provider returns the second time.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  @InjectedFieldSignature("com.norvavex.bronline.game.gui.centralmarket.forowner.GUICentralMarketForOwner.viewModelFactory")
  public static void injectViewModelFactory(GUICentralMarketForOwner instance,
      MainViewModelFactory<CentralMarketForOwnerViewModel> viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
