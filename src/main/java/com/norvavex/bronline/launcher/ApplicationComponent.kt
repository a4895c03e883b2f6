/*
 * A hand-written injector: each inject overload builds a MainViewModelFactory for its screen and
 * sets it on the fragment. It does so directly or through the screen's MembersInjector helper.
 * Every view model receives a JSON action object that talks to the GUIManager singleton.
 * Expressions inside the lambdas are evaluated only when those lambdas run, not during inject.
 */
package com.norvavex.bronline.launcher

import android.app.Application
import android.content.Context
import com.norvavex.bronline.game.GUIManager
import com.norvavex.bronline.game.common.ErrorNotification
import com.norvavex.bronline.game.common.resources.StringResourceImpl
import com.norvavex.bronline.game.gui.blackPassBanner.GUIBlackPassBanner
import com.norvavex.bronline.game.gui.blackPassBanner.network.BlackPassBannerActionsWithJson
import com.norvavex.bronline.game.gui.blackPassBanner.viewModel.BlackPassBannerViewModel
import com.norvavex.bronline.game.gui.centralmarket.forcustomer.GUICentralMarketForCustomer
import com.norvavex.bronline.game.gui.centralmarket.forcustomer.GUICentralMarketForCustomer_MembersInjector
import com.norvavex.bronline.game.gui.centralmarket.forcustomer.network.ActionWithJson
import com.norvavex.bronline.game.gui.centralmarket.forcustomer.viewModel.CentralMarketForCustomerViewModel_Factory
import com.norvavex.bronline.game.gui.centralmarket.forowner.GUICentralMarketForOwner
import com.norvavex.bronline.game.gui.centralmarket.forowner.GUICentralMarketForOwner_MembersInjector
import com.norvavex.bronline.game.gui.centralmarket.forowner.network.ActionWithJSON
import com.norvavex.bronline.game.gui.centralmarket.forowner.viewModel.CentralMarketForOwnerViewModel_Factory
import com.norvavex.bronline.game.gui.christmastree.ChristmasTreeActionWithJSON_Factory
import com.norvavex.bronline.game.gui.christmastree.ChristmasTreeGuiFragment
import com.norvavex.bronline.game.gui.christmastree.ChristmasTreeGuiFragment_MembersInjector
import com.norvavex.bronline.game.gui.christmastree.ChristmasTreeViewModel_Factory
import com.norvavex.bronline.game.gui.minigameevents.GUIMiniGameEvents
import com.norvavex.bronline.game.gui.minigameevents.network.MiniGameEventsActionsWithJSON
import com.norvavex.bronline.game.gui.minigameevents.viewmodel.MiniGameEventsViewModel
import com.norvavex.bronline.game.gui.videoPlayer.VideoActionWithJSON
import com.norvavex.bronline.game.gui.videoPlayer.VideoPlayerFragment
import com.norvavex.bronline.game.gui.videoPlayer.VideoPlayerViewModel
import com.norvavex.bronline.game.repository.impl.ChristmasTreeRepositoryImpl
import com.norvavex.bronline.game.sources.remote.ChristmasTreeDataSourceImpl
import com.norvavex.bronline.launcher.viewmodel.MainViewModelFactory
import kotlinx.coroutines.Dispatchers

/**
 * The app's injector of the game screens' @Inject fields. No annotation processor runs in this
 * build, so it is written by hand: each screen gets the view model factory it declares.
 */
class ApplicationComponent internal constructor() {

    fun inject(fragment: VideoPlayerFragment) {
        // GUIManager.getInstance() sits inside the lambda, so it is read only when the lambda
        // runs.
        fragment.mainFactory = MainViewModelFactory { VideoPlayerViewModel(VideoActionWithJSON(GUIManager.getInstance())) }
    }

    fun inject(fragment: GUIBlackPassBanner) {
        // requireContext() throws unless the fragment is attached, so this inject must be called
        // once it has a context.
        val application = fragment.requireContext().applicationContext as Application
        fragment.mainFactory = MainViewModelFactory { BlackPassBannerViewModel(BlackPassBannerActionsWithJson(GUIManager.getInstance()), application) }
    }

    fun inject(fragment: GUIMiniGameEvents) {
        val application = fragment.requireContext().applicationContext as Application
        // This screen's field is vMFactory, not mainFactory as on the other screens.
        fragment.vMFactory = MainViewModelFactory {
            MiniGameEventsViewModel(MiniGameEventsActionsWithJSON(GUIManager.getInstance()), StringResourceImpl(application), application)
        }
    }

    /**
     * ActionWithJSON here and ActionWithJson in the customer inject are different classes whose
     * names differ only by letter case.
     */
    fun inject(fragment: GUICentralMarketForOwner) = GUICentralMarketForOwner_MembersInjector.injectViewModelFactory(
        fragment, MainViewModelFactory(CentralMarketForOwnerViewModel_Factory.create { ActionWithJSON() })
    )

    fun inject(fragment: GUICentralMarketForCustomer) = GUICentralMarketForCustomer_MembersInjector.injectViewModelFactory(
        fragment, MainViewModelFactory(CentralMarketForCustomerViewModel_Factory.create { ActionWithJson() })
    )

    /**
     * Every dependency is passed as a lambda, so each one is built only when its lambda runs. The
     * string-resource lambda calls requireContext() at that moment, so the fragment must still be
     * attached.
     */
    fun inject(fragment: ChristmasTreeGuiFragment) = ChristmasTreeGuiFragment_MembersInjector.injectFactory(
        fragment, MainViewModelFactory(ChristmasTreeViewModel_Factory.create(
            ChristmasTreeActionWithJSON_Factory.create { GUIManager.getInstance() },
            { ChristmasTreeRepositoryImpl(ChristmasTreeDataSourceImpl(Dispatchers.IO)) },
            { StringResourceImpl(fragment.requireContext().applicationContext) },
            { ErrorNotification(GUIManager.getInstance()) },
        ))
    )
}

/**
 * One instance for the whole module. App.appComponent and getApplicationComponent both return it,
 * so all screens share it.
 */
internal val applicationComponent = ApplicationComponent()

/**
 * The Context receiver is ignored; any context yields the same component.
 */
fun Context.getApplicationComponent() = applicationComponent
