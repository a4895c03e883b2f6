/*
 * Builds BrSimBannerViewModel objects for Dagger. The component hands a provider of
 * BrSimBannerActionsWithJson to create or to the constructor. Each get call pulls one actions
 * object from that provider and passes it to newInstance, which calls the view model constructor.
 */
package com.norvavex.bronline.game.gui.brSimBanner;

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
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class BrSimBannerViewModel_Factory implements Factory<BrSimBannerViewModel> {
  // The provider is only stored when the factory is built; it is asked for a value each time get
  // runs.
  public final Provider<BrSimBannerActionsWithJson> actionsWithJsonProvider;

  public BrSimBannerViewModel_Factory(
      Provider<BrSimBannerActionsWithJson> actionsWithJsonProvider) {
    this.actionsWithJsonProvider = actionsWithJsonProvider;
  }

  @Override
  public BrSimBannerViewModel get() {
    return newInstance(actionsWithJsonProvider.get());
  }

  public static BrSimBannerViewModel_Factory create(
      Provider<BrSimBannerActionsWithJson> actionsWithJsonProvider) {
    return new BrSimBannerViewModel_Factory(actionsWithJsonProvider);
  }

  public static BrSimBannerViewModel newInstance(BrSimBannerActionsWithJson actionsWithJson) {
    return new BrSimBannerViewModel(actionsWithJson);
  }
}
