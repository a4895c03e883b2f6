/*
 * Builds ChristmasTreeActionWithJSON objects around a GUIManager. get resolves the manager from
 * the stored provider, and newInstance wraps it in a new action object, the same type that
 * ChristmasTreeViewModel_Factory asks for first.
 */
package com.norvavex.bronline.game.gui.christmastree;

import com.norvavex.bronline.game.GUIManager;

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
public final class ChristmasTreeActionWithJSON_Factory implements Factory<ChristmasTreeActionWithJSON> {
  public final Provider<GUIManager> guiManagerProvider;

  public ChristmasTreeActionWithJSON_Factory(Provider<GUIManager> guiManagerProvider) {
    this.guiManagerProvider = guiManagerProvider;
  }

  @Override
  public ChristmasTreeActionWithJSON get() {
    // Each call builds a separate action object, even when the provider hands back the same
    // GUIManager every time.
    return newInstance(guiManagerProvider.get());
  }

  public static ChristmasTreeActionWithJSON_Factory create(
      Provider<GUIManager> guiManagerProvider) {
    return new ChristmasTreeActionWithJSON_Factory(guiManagerProvider);
  }

  public static ChristmasTreeActionWithJSON newInstance(GUIManager guiManager) {
    return new ChristmasTreeActionWithJSON(guiManager);
  }
}
