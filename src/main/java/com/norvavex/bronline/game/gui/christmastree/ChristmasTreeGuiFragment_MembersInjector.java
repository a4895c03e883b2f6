/*
 * Sets the factory field of a ChristmasTreeGuiFragment. injectMembers resolves one
 * MainViewModelFactory for ChristmasTreeViewModel from the stored provider, and injectFactory
 * assigns it. The fragment must be injected before it reads factory, because until then the field
 * holds whatever it was initialised to.
 */
package com.norvavex.bronline.game.gui.christmastree;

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
public final class ChristmasTreeGuiFragment_MembersInjector implements MembersInjector<ChristmasTreeGuiFragment> {
  public final Provider<MainViewModelFactory<ChristmasTreeViewModel>> factoryProvider;

  public ChristmasTreeGuiFragment_MembersInjector(
      Provider<MainViewModelFactory<ChristmasTreeViewModel>> factoryProvider) {
    this.factoryProvider = factoryProvider;
  }

  public static MembersInjector<ChristmasTreeGuiFragment> create(
      Provider<MainViewModelFactory<ChristmasTreeViewModel>> factoryProvider) {
    return new ChristmasTreeGuiFragment_MembersInjector(factoryProvider);
  }

  @Override
  public void injectMembers(ChristmasTreeGuiFragment instance) {
    injectFactory(instance, factoryProvider.get());
  }

  @InjectedFieldSignature("com.norvavex.bronline.game.gui.christmastree.ChristmasTreeGuiFragment.factory")
  public static void injectFactory(ChristmasTreeGuiFragment instance,
      MainViewModelFactory<ChristmasTreeViewModel> factory) {
    // Direct assignment needs the field to be reachable from this package, so it cannot be
    // private; the annotation string above names this same field.
    instance.factory = factory;
  }
}
