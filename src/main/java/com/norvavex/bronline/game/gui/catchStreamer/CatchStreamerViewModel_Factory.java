/*
 * Builds CatchStreamerViewModel objects from two providers, one for ErrorNotification and one for
 * CatchStreamerActionWithJSON, which are stored when the factory is made. get resolves both and
 * forwards them to newInstance, which calls the view model constructor with the arguments in the
 * same order.
 */
package com.norvavex.bronline.game.gui.catchStreamer;

import com.norvavex.bronline.game.common.ErrorNotification;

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
public final class CatchStreamerViewModel_Factory implements Factory<CatchStreamerViewModel> {
  public final Provider<ErrorNotification> errorNotificationProvider;

  public final Provider<CatchStreamerActionWithJSON> actionWithJSONProvider;

  public CatchStreamerViewModel_Factory(Provider<ErrorNotification> errorNotificationProvider,
      Provider<CatchStreamerActionWithJSON> actionWithJSONProvider) {
    this.errorNotificationProvider = errorNotificationProvider;
    this.actionWithJSONProvider = actionWithJSONProvider;
  }

  @Override
  public CatchStreamerViewModel get() {
    // The error notification provider is asked first, then the action provider, and both are asked
    // again on every call, so each call yields a new view model whatever the providers return.
    return newInstance(errorNotificationProvider.get(), actionWithJSONProvider.get());
  }

  public static CatchStreamerViewModel_Factory create(
      Provider<ErrorNotification> errorNotificationProvider,
      Provider<CatchStreamerActionWithJSON> actionWithJSONProvider) {
    return new CatchStreamerViewModel_Factory(errorNotificationProvider, actionWithJSONProvider);
  }

  public static CatchStreamerViewModel newInstance(ErrorNotification errorNotification,
      CatchStreamerActionWithJSON actionWithJSON) {
    return new CatchStreamerViewModel(errorNotification, actionWithJSON);
  }
}
