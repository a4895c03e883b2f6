/*
 * Binds a list of FolderData rows to cards that show a swipeable set of logo images, like and
 * share controls, download, install and delete buttons, and a per-row download progress bar.
 * ListAdapter diffs lists by folderName, and that same name keys three adapter-level maps:
 * download progress, the logo index a row is showing, and the number of logos found by probing.
 * Every bind or recycle first cancels the holder's jobs and bumps its bindToken. Image loads,
 * probes and swipe animations capture that token and touch the holder only while isCurrentBinding
 * still matches. Download progress arrives through updateDownloadState, which triggers a
 * payload-only rebind of the progress views.
 */
package com.norvavex.bronline.neizzir.fragments.sborks.ui.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.fragments.sborks.model.FolderData
import com.norvavex.bronline.neizzir.fragments.sborks.network.SborksApi
import com.norvavex.bronline.neizzir.network.NetworkImages
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * All data decisions come in as callbacks: the liked set is read only at bind time, getHasLocal
 * and isUpdateAvailable are queried on each bind (the latter again on click), and every user
 * action is reported outward rather than handled here. uiScope runs the logo-count probes, so
 * their lifetime follows that scope as well as each holder's logoProbeJob.
 */
class SborksAdapter(
    private val liked: Set<String>,
    private val getHasLocal: (String) -> Boolean,
    private val isUpdateAvailable: (String) -> Boolean,
    private val onDownloadClick: (FolderData) -> Unit,
    private val onInstallClick: (FolderData) -> Unit,
    private val onDeleteClick: (FolderData) -> Unit,
    private val onFaqClick: (FolderData) -> Unit,
    private val onLikeToggle: (FolderData, Boolean) -> Unit,
    private val onPlayVideo: (FolderData) -> Unit,
    private val onShareClick: (FolderData) -> Unit,
    private val uiScope: CoroutineScope
) : ListAdapter<FolderData, SborksAdapter.VH>(Diff) {

    /**
     * Identity is the folder name, so two entries with the same folderName count as one row that
     * moved or changed; content equality falls back to FolderData's equals.
     */
    object Diff : DiffUtil.ItemCallback<FolderData>() {
        override fun areItemsTheSame(oldItem: FolderData, newItem: FolderData): Boolean =
            oldItem.folderName == newItem.folderName

        override fun areContentsTheSame(oldItem: FolderData, newItem: FolderData): Boolean =
            oldItem == newItem
    }

    /**
     * Snapshot of one folder's download, kept per folder name so it survives holder recycling and
     * is reapplied on every full or payload bind; label is shown verbatim and percent goes
     * straight into ProgressBar.progress.
     */
    data class ProgressState(
        val downloading: Boolean,
        val percent: Int,
        val label: String
    )

    /**
     * Marker payload compared by identity in onBindViewHolder; a rebind carrying it refreshes only
     * the progress views and leaves logos, jobs and listeners in place.
     */
    private object DownloadStatePayload

    /**
     * Latest download state per folder name; entries are overwritten and never removed here, so a
     * folder whose last update had downloading = false simply hides its progress.
     */
    private val progress = mutableMapOf<String, ProgressState>()
    /**
     * 1-based index of the logo each folder is showing, kept outside the holders so that scrolling
     * a row away and back restores the same logo; index 1 maps to logo.png.
     */
    private val logoIndex = mutableMapOf<String, Int>()
    /**
     * Number of logos per folder, stored by the probe in ensureLogoCountAsync; a missing entry is
     * read as 1, which also disables swiping until the probe finishes.
     */
    private val logoCount = mutableMapOf<String, Int>()

    init {
        // Stable ids let RecyclerView match rows across item changes and list updates; they come
        // from getItemId below.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        // The id is the folder name's String hash widened to Long, matching Diff's use of
        // folderName as identity.
        return getItem(position).folderName.hashCode().toLong()
    }

    /**
     * Holds the card's views plus per-binding state: bindToken, boundFolder and boundLogoIndex
     * together identify what the holder currently shows, and the three Job fields are cancelled
     * together in cancelHolderJobs.
     */
    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val newIcon: TextView = view.findViewById(R.id.neizzir6_newTextView)

        val logo: ImageView = view.findViewById(R.id.neizzir6_logoImageView)
        val logoNext: ImageView = view.findViewById(R.id.neizzir10_logoImageViewNext)
        val logoLoading: ProgressBar = view.findViewById(R.id.neizzir10_logoProgressBar)

        val logoContainer: View = view.findViewById(R.id.neizzir10_logoContainer)
        val play: View = view.findViewById(R.id.neizzir10_playOverlayImageView)

        val indicator: LinearLayout = view.findViewById(R.id.neizzir10_pageIndicator)

        val name: TextView = view.findViewById(R.id.neizzir6_packNameTextView)
        val faq: ImageView = view.findViewById(R.id.neizzir6_faqImageView)
        val dlCount: TextView = view.findViewById(R.id.neizzir6_downloadCountTextView)

        val likeIcon: ImageView = view.findViewById(R.id.neizzir6_likeIconImageView)
        val likeCount: TextView = view.findViewById(R.id.neizzir6_likeCountTextView)

        val share: ImageView = view.findViewById(R.id.neizzir6_shareImageView)
        val singleDownload: TextView = view.findViewById(R.id.neizzir6_singleDownloadButton)

        val download: TextView = view.findViewById(R.id.neizzir6_downloadButton)
        val delete: TextView = view.findViewById(R.id.neizzir6_deleteButton)
        val rowSpacer: View = view.findViewById(R.id.neizzir6_rowSpacer)

        val buttonsLayout: LinearLayout = view.findViewById(R.id.neizzir6_buttonsLayout)

        val itemProgress: ProgressBar = view.findViewById(R.id.neizzir8_itemProgress)
        val itemProgressText: TextView = view.findViewById(R.id.neizzir8_itemProgressText)
        /**
         * Nullable because findViewById returns null when the layout has no such view;
         * bindDownloadState uses safe calls on it.
         */
        val progressContainer: LinearLayout? = view.findViewById(R.id.neizzir20_progress_container)

        /**
         * Incremented on every bind and recycle; callbacks compare it with the value captured when
         * they started, to drop late results.
         */
        var bindToken: Int = 0
        var logoLoadJob: Job? = null
        var logoProbeJob: Job? = null
        var swipeLoadJob: Job? = null
        var boundFolder: String? = null
        /**
         * Logo index this binding expects; loadPrimaryLogoAsync checks it so that a primary load
         * does not hide the spinner after a swipe has changed the index.
         */
        var boundLogoIndex: Int = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.neizzir6_item_sborks, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        // Only the exact DownloadStatePayload object triggers the partial bind; any other payload,
        // or none, goes to super, which calls the full two-argument bind.
        if (payloads.any { it === DownloadStatePayload }) {
            bindDownloadState(holder, getItem(position).folderName)
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun onBindViewHolder(h: VH, pos: Int) {
        val item = getItem(pos)

        // A folder seen for the first time starts on logo 1, and the entry is stored so later
        // swipes and probes can read it.
        val currentLogo = logoIndex.getOrPut(item.folderName) { 1 }
        // The reset comes first so that callbacks left from this holder's previous row are
        // cancelled or invalidated before new listeners and loads start.
        prepareHolderForBind(h, item.folderName, currentLogo)

        h.newIcon.visibility = if (item.isNew) View.VISIBLE else View.GONE

        h.name.text = item.folderName
        h.dlCount.text = item.downloadCount.toString()
        h.likeCount.text = item.likeCount.toString()

        h.share.setOnClickListener { onShareClick(item) }

        // Until the probe has stored a count, the indicator is drawn for a single logo, which
        // hides it.
        val total = logoCount[item.folderName] ?: 1
        updateIndicator(h, total, currentLogo)
        // Either applies an already known count at once or starts the probe, which updates the
        // indicator later only if this holder is still bound to the folder.
        ensureLogoCountAsync(item.folderName, h)

        loadPrimaryLogoAsync(h, item.folderName, currentLogo)
        h.logoContainer.isClickable = true
        h.logoContainer.isFocusable = true
        h.play.isClickable = true
        h.play.isFocusable = true

        // The logo area and the play overlay get the same swipe handling, so a drag that starts on
        // the overlay still switches logos.
        attachSwipe(h.logoContainer, h, item)
        attachSwipe(h.play, h, item)
        updatePlayVisibility(h, item)

        // Besides direct taps, this listener is fired by performClick from the swipe handler when
        // a touch on the overlay ends without a switch.
        h.play.setOnClickListener {
            if (item.hasVideo) onPlayVideo(item)
        }

        h.faq.setOnClickListener {
            onFaqClick(item)
        }

        // Local mutable copy of the liked state; the click handler flips it without a rebind,
        // while the liked set itself is only read here.
        var likedNow = liked.contains(item.folderName)

        fun applyLikeIcon(isLiked: Boolean) {
            val color = if (isLiked)
                Color.parseColor("#EF4444")
            else
                Color.parseColor("#666666")

            h.likeIcon.setColorFilter(color)
        }

        applyLikeIcon(likedNow)

        // Updates icon and count in place for immediate feedback, reading the number back from the
        // TextView; non-numeric text counts as 0, so the first tap then shows 1 or -1. The new
        // state is then reported through onLikeToggle.
        h.likeIcon.setOnClickListener {
            likedNow = !likedNow
            applyLikeIcon(likedNow)

            val current = h.likeCount.text.toString().toIntOrNull() ?: 0

            h.likeCount.text =
                (current + if (likedNow) 1 else -1).toString()

            onLikeToggle(item, likedNow)
        }

        // With a local copy the paired delete and download buttons are shown; without one only the
        // single download button and the spacer are.
        val hasLocal = getHasLocal(item.folderName)

        if (hasLocal) {
            h.buttonsLayout.visibility = View.VISIBLE
            h.rowSpacer.visibility = View.GONE
            h.singleDownload.visibility = View.GONE

            h.delete.visibility = View.VISIBLE
            h.download.visibility = View.VISIBLE

            h.download.text = if (isUpdateAvailable(item.folderName)) "Обновить" else "Установить"
            // The update check is repeated at click time, not taken from bind time.
            h.download.setOnClickListener {
                val action = if (isUpdateAvailable(item.folderName)) onDownloadClick else onInstallClick
                action(item)
            }

            h.delete.setOnClickListener { onDeleteClick(item) }

        } else {
            h.buttonsLayout.visibility = View.GONE
            h.rowSpacer.visibility = View.VISIBLE

            h.singleDownload.visibility = View.VISIBLE
            h.download.visibility = View.GONE
            h.delete.visibility = View.GONE

            h.singleDownload.setOnClickListener { onDownloadClick(item) }
        }

        // Applied on every full bind so a recycled holder does not keep another folder's progress
        // bar.
        bindDownloadState(h, item.folderName)

        val likeColor = if (likedNow) {
            Color.parseColor("#EF4444")
        } else {
            Color.parseColor("#666666")
        }

        h.likeIcon.setColorFilter(likeColor)
    }

    override fun onViewRecycled(holder: VH) {
        // Cancelling before super returns the holder to the pool keeps pending image and probe
        // callbacks from writing into its views while it waits there.
        recycleHolder(holder)
        super.onViewRecycled(holder)
    }

    /**
     * Stores the state even when the folder is not in the current list, so it applies once the row
     * appears. The lookup is linear in the list size, and a match is refreshed through the payload
     * path only.
     */
    fun updateDownloadState(folderName: String, downloading: Boolean, percent: Int, label: String) {
        progress[folderName] = ProgressState(downloading, percent, label)

        val idx = currentList.indexOfFirst { it.folderName == folderName }
        if (idx != -1) notifyItemChanged(idx, DownloadStatePayload)
    }

    /**
     * Same reset as recycleHolder, except that the holder is tied to the new folder and logo index
     * and the spinner stays visible while the primary logo loads.
     */
    private fun prepareHolderForBind(h: VH, folderName: String, logoPosition: Int) {
        cancelHolderJobs(h)

        h.bindToken += 1
        h.boundFolder = folderName
        h.boundLogoIndex = logoPosition

        // A swipe animation may have left the logo shifted and faded; cancelling and resetting
        // keeps the new row from inheriting that.
        h.logo.animate().cancel()
        h.logo.translationX = 0f
        h.logo.alpha = 1f

        clearNextLogo(h)
        showPrimaryPlaceholder(h, loading = true)
    }

    private fun recycleHolder(h: VH) {
        cancelHolderJobs(h)

        // Bumping the token with boundFolder set to null makes every outstanding isCurrentBinding
        // check fail for this holder.
        h.bindToken += 1
        h.boundFolder = null
        h.boundLogoIndex = 1

        h.logo.animate().cancel()
        h.logo.translationX = 0f
        h.logo.alpha = 1f

        clearNextLogo(h)
        showPrimaryPlaceholder(h, loading = false)
    }

    private fun cancelHolderJobs(h: VH) {
        h.logoLoadJob?.cancel()
        h.logoProbeJob?.cancel()
        h.swipeLoadJob?.cancel()

        // Fields are nulled after cancelling so a later call on the same holder has nothing left
        // to cancel.
        h.logoLoadJob = null
        h.logoProbeJob = null
        h.swipeLoadJob = null

        NetworkImages.clear(h.logo)
        NetworkImages.clear(h.logoNext)
    }

    private fun showPrimaryPlaceholder(h: VH, loading: Boolean) {
        h.logo.setImageResource(R.drawable.neizzir_placeholder_image)
        h.logoLoading.isVisible = loading
    }

    /**
     * Returns the incoming logo view to a hidden, unshifted state; used before a swipe load, after
     * a failed one, and at the end of each switch animation.
     */
    private fun clearNextLogo(h: VH) {
        h.logoNext.animate().cancel()
        h.logoNext.translationX = 0f
        h.logoNext.alpha = 1f
        h.logoNext.isVisible = false
        NetworkImages.clear(h.logoNext)
    }

    // Guards async callbacks against a holder that was rebound or recycled meanwhile.
    private fun isCurrentBinding(h: VH, folder: String, bindToken: Int, logoPosition: Int? = null): Boolean {
        return h.boundFolder == folder &&
                h.bindToken == bindToken &&
                (logoPosition == null || h.boundLogoIndex == logoPosition)
    }

    /**
     * Progress shows only while the stored state says downloading; a missing entry or a finished
     * download hides container, bar and label together.
     */
    private fun bindDownloadState(h: VH, folderName: String) {
        val st = progress[folderName]

        if (st != null && st.downloading) {
            h.progressContainer?.isVisible = true

            h.itemProgress.isVisible = true
            h.itemProgress.progress = st.percent

            h.itemProgressText.isVisible = true
            h.itemProgressText.text = st.label
        } else {
            h.progressContainer?.isVisible = false
            h.itemProgress.isVisible = false
            h.itemProgressText.isVisible = false
        }
    }

    private fun loadPrimaryLogoAsync(h: VH, folder: String, logoPosition: Int) {
        // The token is captured before the request so its callbacks can tell whether the holder
        // has been rebound since.
        val bindToken = h.bindToken

        h.logoLoadJob?.cancel()

        // Uri.encode leaves '[' and ']' as they are and percent-encodes other reserved characters
        // in the folder segment; 'A B[1]' becomes 'A%20B[1]'.
        val seg = Uri.encode(folder, "[]")
        val rel = "/download2/$seg/NEIZZIR/${fileNameForIndex(logoPosition)}"

        // Both outcomes only hide the spinner, and only while folder, token and logo index all
        // still match the binding.
        NetworkImages.loadKolsonPath(
            h.logo,
            path = rel,
            centerCrop = true,
            onSuccess = {
                if (isCurrentBinding(h, folder, bindToken, logoPosition)) {
                    h.logoLoading.isVisible = false
                }
            },
            onError = {
                if (isCurrentBinding(h, folder, bindToken, logoPosition)) {
                    h.logoLoading.isVisible = false
                }
            }
        )
    }

    /**
     * Index 1 or lower maps to logo.png, higher indices add the number: 2 gives logo2.png, 10
     * gives logo10.png.
     */
    private fun fileNameForIndex(idx: Int): String = if (idx <= 1) "logo.png" else "logo$idx.png"

    /**
     * Converts dp to pixels with the view's display density; 12 dp at density 2.0 is 24 px.
     */
    private fun View.dp(v: Float): Float =
        v * resources.displayMetrics.density

    /**
     * Reuses the existing dot views, adding or removing at the end until there are exactly total,
     * then styles them: the dot at 1-based position active is full size and opaque, the rest 0.9
     * scale and 0.35 alpha. With total 3 and active 2, the middle dot is highlighted.
     */
    private fun updateIndicator(h: VH, total: Int, active: Int) {
        // With one logo or fewer there is nothing to page through, so the indicator is hidden and
        // emptied.
        if (total <= 1) {
            h.indicator.isVisible = false
            if (h.indicator.childCount != 0) h.indicator.removeAllViews()
            return
        }

        h.indicator.isVisible = true

        while (h.indicator.childCount < total) {
            val dot = ImageView(h.indicator.context).apply {
                setImageResource(R.drawable.neizzir10_indicator_dot)

                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(
                        h.indicator.dp(4f).toInt(),
                        0,
                        h.indicator.dp(4f).toInt(),
                        0
                    )
                }
            }
            h.indicator.addView(dot)
        }

        while (h.indicator.childCount > total) {
            h.indicator.removeViewAt(h.indicator.childCount - 1)
        }

        for (i in 0 until h.indicator.childCount) {
            val v = h.indicator.getChildAt(i)
            val on = (i + 1) == active
            v.alpha = if (on) 1f else 0.35f
            v.scaleX = if (on) 1f else 0.9f
            v.scaleY = if (on) 1f else 0.9f
        }
    }

    /**
     * Once a count is stored it is reused on every later bind, so only folders without an entry
     * are probed over the network.
     */
    private fun ensureLogoCountAsync(folder: String, h: VH) {
        val bindToken = h.bindToken

        // Known count: refresh the indicator right away, using the stored index that the probe
        // already clamped.
        if (logoCount.containsKey(folder)) {
            if (isCurrentBinding(h, folder, bindToken)) {
                val total = logoCount[folder] ?: 1
                updateIndicator(h, total, logoIndex[folder] ?: 1)
            }
            return
        }

        h.logoProbeJob?.cancel()
        h.logoProbeJob = uiScope.launch {
            // contentExists encodes each path segment itself, so the folder goes in as it is.
            val seg = folder
            // Logo 1 is assumed to exist and is not probed, so the count is at least 1.
            var count = 1

            // Probes logo2.png .. logo10.png and stops at the first missing one.
            for (i in 2..10) {
                val rel = "download2/$seg/NEIZZIR/${fileNameForIndex(i)}"
                Log.d("IMG_PROBE", "probe rel='$rel'")

                // Cancellation is rethrown so cancelling the job ends the loop; any other failure
                // is logged and treated as a missing file, which ends probing at that index.
                val result = runCatching { SborksApi.contentExists(rel) }
                    .onFailure { if (it is CancellationException) throw it }
                    .onFailure { Log.w("IMG_PROBE", "probe FAIL rel='$rel' : ${it.message}") }

                val exists = result.getOrDefault(false)
                Log.d("IMG_PROBE", "probe result rel='$rel' -> $exists")

                // Example: logo2 and logo3 exist and logo4 is missing, so count ends at 3 and
                // logo5 onward are not checked even if present.
                if (exists) count = i else break
            }

            // Stored even if this holder has moved on, so other binds of the folder can use it.
            logoCount[folder] = count

            // A stored index past the found count is pulled back to the last existing logo; index
            // 5 with count 3 becomes 3.
            if ((logoIndex[folder] ?: 1) > count) logoIndex[folder] = count
            Log.d("IMG_PROBE", "final count for '$folder' = $count")

            if (isCurrentBinding(h, folder, bindToken)) {
                updateIndicator(h, count, logoIndex[folder] ?: 1)
            }
        }
    }

    /**
     * Nudges the view 12 dp in the swipe direction and back, 90 ms each way, when there is no
     * further logo or the next one failed to load.
     */
    private fun bounce(view: View, dir: Int) {
        val dist = view.dp(12f) * dir
        view.animate()
            .translationX(dist)
            .setDuration(90)
            .withEndAction {
                view.animate()
                    .translationX(0f)
                    .setDuration(90)
                    .start()
            }
            .start()
    }

    /**
     * Slides logoNext in from the side given by direction while the current logo moves a quarter
     * width the other way and fades to 0.15, both over 180 ms. At the end the loaded drawable
     * moves into logo and onEnd runs, unless canCommit reports the binding changed, in which case
     * the logo is only restored.
     */
    private fun animateSwitch(
        h: VH,
        direction: Int,
        canCommit: () -> Boolean,
        onEnd: () -> Unit
    ) {
        // Before layout the logo width may be 0, so the row width is used for the travel distance
        // instead.
        val w = (h.logo.width.takeIf { it > 0 } ?: h.itemView.width).toFloat()

        h.logoNext.alpha = 0f
        h.logoNext.translationX = w * direction
        h.logoNext.isVisible = true

        h.logo.animate()
            .translationX(-w * 0.25f * direction)
            .alpha(0.15f)
            .setDuration(180)
            .start()

        h.logoNext.animate()
            .translationX(0f)
            .alpha(1f)
            .setDuration(180)
            .withEndAction {
                if (!canCommit()) {
                    h.logo.translationX = 0f
                    h.logo.alpha = 1f
                    clearNextLogo(h)
                    return@withEndAction
                }

                // Copying the drawable shows the new logo in the primary view without a second
                // request; onEnd then records the new index.
                h.logo.setImageDrawable(h.logoNext.drawable)
                h.logo.translationX = 0f
                h.logo.alpha = 1f
                clearNextLogo(h)
                onEnd()
            }
            .start()
    }

    /**
     * Loads the target logo into the hidden logoNext view; only on success does the switch animate
     * and the stored index change, so a failed load leaves logoIndex untouched and bounces
     * instead.
     */
    private fun loadSwipeLogo(h: VH, item: FolderData, targetIndex: Int, total: Int, direction: Int) {
        val folder = item.folderName
        val bindToken = h.bindToken

        val file = fileNameForIndex(targetIndex)
        h.swipeLoadJob?.cancel()

        clearNextLogo(h)
        h.logoLoading.isVisible = true

        val seg = Uri.encode(folder, "[]")
        val path = "/download2/$seg/NEIZZIR/$file"

        // Callbacks check folder and token but not logo index, because the index is what this load
        // is about to change.
        NetworkImages.loadKolsonPath(
            h.logoNext,
            path,
            centerCrop = true,
            placeholder = 0,
            error = 0,
            onSuccess = {
                if (!isCurrentBinding(h, folder, bindToken)) return@loadKolsonPath
                h.logoLoading.isVisible = false

                animateSwitch(
                    h = h,
                    direction = direction,
                    canCommit = { isCurrentBinding(h, folder, bindToken) },
                    onEnd = {
                        logoIndex[folder] = targetIndex
                        h.boundLogoIndex = targetIndex
                        updateIndicator(h, total, targetIndex)
                        updatePlayVisibility(h, item)
                    }
                )
            },
            onError = {
                if (!isCurrentBinding(h, folder, bindToken)) return@loadKolsonPath
                h.logoLoading.isVisible = false
                clearNextLogo(h)
                bounce(h.logo, direction)
            }
        )
    }

    /**
     * A raw touch listener that consumes every event, so taps on these views lead to clicks only
     * where the handler calls performClick itself.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun attachSwipe(target: View, h: VH, item: FolderData) {
        // Per-view gesture state held in the listener's closure; each bind installs a new listener
        // with fresh state.
        var downX = 0f
        var downY = 0f
        var swiping = false

        // Two distances: touchSlop starts a swipe during the move, while a switch needs at least
        // 16 dp of travel at release; at density 3.0 that is 48 px.
        val threshold = h.itemView.dp(16f)
        val touchSlop = ViewConfiguration.get(target.context).scaledTouchSlop

        target.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                // Returning true for the down event makes the view receive the rest of the
                // gesture.
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.x
                    downY = ev.y
                    swiping = false
                    Log.d(
                        "SWIPE",
                        "DOWN view=${v.resources.getResourceEntryName(v.id)} x=$downX y=$downY"
                    )
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    val total = logoCount[item.folderName] ?: 1
                    // Moves are ignored while the folder has one logo or its count is still
                    // unknown.
                    if (total <= 1) return@setOnTouchListener true

                    val dx = ev.x - downX
                    val dy = ev.y - downY

                    // A swipe starts once horizontal travel exceeds both the vertical travel and
                    // the slop; the parent is then asked not to intercept, so a vertically
                    // scrolling list does not take over the gesture.
                    if (!swiping && abs(dx) > abs(dy) && abs(dx) > touchSlop) {
                        swiping = true
                        v.parent?.requestDisallowInterceptTouchEvent(true)
                        Log.d("SWIPE", "START dx=$dx dy=$dy")
                    }
                    true
                }

                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    val dx = ev.x - downX
                    val dy = ev.y - downY

                    // Interception is re-enabled for the parent on every release or cancel,
                    // whether or not a swipe started.
                    v.parent?.requestDisallowInterceptTouchEvent(false)
                    Log.d(
                        "SWIPE",
                        "UP/CANCEL view=${v.resources.getResourceEntryName(v.id)} swiping=$swiping dx=$dx dy=$dy"
                    )

                    val total = logoCount[item.folderName] ?: 1
                    // Without multiple logos, a release on the visible play overlay becomes a
                    // click; a cancel does not click.
                    if (total <= 1) {
                        if (ev.actionMasked == MotionEvent.ACTION_UP &&
                            v == h.play &&
                            h.play.isVisible
                        ) {
                            h.play.performClick()
                        }
                        return@setOnTouchListener true
                    }

                    if (ev.actionMasked == MotionEvent.ACTION_UP) {
                        // A switch needs a swipe in progress, at least threshold of horizontal
                        // travel, and more horizontal than vertical travel; leftward travel
                        // (negative dx) goes to the next logo, rightward to the previous.
                        if (swiping && abs(dx) >= threshold && abs(dx) > abs(dy)) {
                            val current = logoIndex[item.folderName] ?: 1

                            Log.d(
                                "SWIPE",
                                "switch total=$total current=$current dir=${if (dx < 0) "NEXT" else "PREV"}"
                            )

                            if (dx < 0) {
                                val next = current + 1
                                // Example: total 3 and current 3, a left swipe gives next 4, which
                                // is past the end, so the logo bounces instead of loading.
                                if (next <= total) {
                                    Log.d(
                                        "SWIPE",
                                        "try NEXT to $next file=${fileNameForIndex(next)}"
                                    )
                                    loadSwipeLogo(h, item, next, total, direction = +1)
                                } else {
                                    Log.d("SWIPE", "at LAST -> bounce")
                                    bounce(h.logo, +1)
                                }
                            } else {
                                val prev = current - 1
                                if (prev >= 1) {
                                    Log.d(
                                        "SWIPE",
                                        "try PREV to $prev file=${fileNameForIndex(prev)}"
                                    )
                                    loadSwipeLogo(h, item, prev, total, direction = -1)
                                } else {
                                    Log.d("SWIPE", "at FIRST -> bounce")
                                    bounce(h.logo, -1)
                                }
                            }
                            return@setOnTouchListener true
                        }

                        // A release that did not switch logos counts as a tap on the overlay, so
                        // short or mostly vertical drags on it still play the video.
                        if (v == h.play && h.play.isVisible) {
                            Log.d("SWIPE", "CLICK PLAY")
                            h.play.performClick()
                        }
                    }
                    true
                }

                else -> true
            }
        }
    }

    /**
     * The play overlay shows only for items with video and only while the first logo is shown, so
     * it hides as soon as the user swipes to another logo.
     */
    private fun updatePlayVisibility(h: VH, item: FolderData) {
        val current = logoIndex[item.folderName] ?: 1
        h.play.isVisible = item.hasVideo && current == 1
    }
}
