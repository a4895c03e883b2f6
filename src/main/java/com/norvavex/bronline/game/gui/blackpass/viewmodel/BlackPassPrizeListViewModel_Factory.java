/*
 * Dagger-generated factory for BlackPassPrizeListViewModel, which takes no dependencies, so one
 * shared factory instance is enough; each get() still builds a new view model.
 */
package com.norvavex.bronline.game.gui.blackpass.viewmodel;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class BlackPassPrizeListViewModel_Factory implements Factory<BlackPassPrizeListViewModel> {
  @Override
  public BlackPassPrizeListViewModel get() {
    return newInstance();
  }

  public static BlackPassPrizeListViewModel_Factory create() {
    // Returns the lazily initialized holder instance instead of a new factory, so every create()
    // call yields the same object.
    return InstanceHolder.INSTANCE;
  }

  public static BlackPassPrizeListViewModel newInstance() {
    return new BlackPassPrizeListViewModel();
  }

  // The nested holder class is initialized only on first access to INSTANCE, giving lazy,
  // thread-safe creation through class loading.
  public static final class InstanceHolder {
    public static final BlackPassPrizeListViewModel_Factory INSTANCE = new BlackPassPrizeListViewModel_Factory();
  }
}
