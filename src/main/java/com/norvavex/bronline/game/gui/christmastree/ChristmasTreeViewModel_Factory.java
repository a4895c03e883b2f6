/*
 * Builds ChristmasTreeViewModel objects from four dependencies: a ChristmasTreeActionWithJSON, a
 * ChristmasTreeRepository, a StringResource and an ErrorNotification. Their providers are stored
 * at construction and resolved only inside get, which forwards the four values to newInstance and
 * so to the view model constructor. create and the constructor take the providers in that same
 * order, and the order must match the ChristmasTreeViewModel constructor.
 */
package com.norvavex.bronline.game.gui.christmastree;

import com.norvavex.bronline.game.common.ErrorNotification;
import com.norvavex.bronline.game.core.resources.StringResource;
import com.norvavex.bronline.game.repository.ChristmasTreeRepository;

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
public final class ChristmasTreeViewModel_Factory implements Factory<ChristmasTreeViewModel> {
  // Can be fed by ChristmasTreeActionWithJSON_Factory, whose get builds a new action object around
  // a GUIManager each time.
  public final Provider<ChristmasTreeActionWithJSON> actionWithJSONProvider;

  public final Provider<ChristmasTreeRepository> christmasTreeRepositoryProvider;

  public final Provider<StringResource> stringResourceProvider;

  public final Provider<ErrorNotification> errorNotificationProvider;

  public ChristmasTreeViewModel_Factory(
      Provider<ChristmasTreeActionWithJSON> actionWithJSONProvider,
      Provider<ChristmasTreeRepository> christmasTreeRepositoryProvider,
      Provider<StringResource> stringResourceProvider,
      Provider<ErrorNotification> errorNotificationProvider) {
    this.actionWithJSONProvider = actionWithJSONProvider;
    this.christmasTreeRepositoryProvider = christmasTreeRepositoryProvider;
    this.stringResourceProvider = stringResourceProvider;
    this.errorNotificationProvider = errorNotificationProvider;
  }

  @Override
  public ChristmasTreeViewModel get() {
    // Java evaluates the arguments left to right: action, repository, strings, then error
    // notification, so one view model costs four provider lookups. If an earlier provider throws,
    // the later ones are never asked.
    return newInstance(actionWithJSONProvider.get(), christmasTreeRepositoryProvider.get(), stringResourceProvider.get(), errorNotificationProvider.get());
  }

  public static ChristmasTreeViewModel_Factory create(
      Provider<ChristmasTreeActionWithJSON> actionWithJSONProvider,
      Provider<ChristmasTreeRepository> christmasTreeRepositoryProvider,
      Provider<StringResource> stringResourceProvider,
      Provider<ErrorNotification> errorNotificationProvider) {
    return new ChristmasTreeViewModel_Factory(actionWithJSONProvider, christmasTreeRepositoryProvider, stringResourceProvider, errorNotificationProvider);
  }

  public static ChristmasTreeViewModel newInstance(ChristmasTreeActionWithJSON actionWithJSON,
      ChristmasTreeRepository christmasTreeRepository, StringResource stringResource,
      ErrorNotification errorNotification) {
    return new ChristmasTreeViewModel(actionWithJSON, christmasTreeRepository, stringResource, errorNotification);
  }
}
