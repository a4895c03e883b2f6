/*
 * Runs a sound-customization panel inside a fragment. For the chosen SoundCategory it switches one
 * RecyclerView between a local-library adapter and a remote catalog adapter, which is replaced by
 * a single status row while the catalog has no entries. Two tabs select which list is shown. Local
 * rows can preview, install into game slots or delete sounds, and the first row opens a document
 * picker whose pending result survives state save and restore until it can be imported. Imports,
 * installs and deletes all go through runOperation, which lets only one job run at a time behind a
 * busy dialog. The expected call order is restore, attach, show, setRemote when the catalog
 * arrives, and finally clear or destroyView.
 */
package com.norvavex.bronline.neizzir.fragments.custom.sounds

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.activities.main.game.GameStarter
import com.norvavex.bronline.neizzir.activities.main.settings.SettingsRepository
import com.norvavex.bronline.neizzir.activities.main.util.CustomResources
import com.norvavex.bronline.neizzir.activities.main.util.NeizzirToast
import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper
import com.norvavex.bronline.neizzir.fragments.custom.util.LauncherDialogHelper.ActionItem
import com.google.android.material.card.MaterialCardView
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The fragment must be at an early lifecycle stage when this is constructed, because the picker
 * launcher is registered in a property initializer.
 */
class SoundCustomizationController(
  private val fragment: Fragment,
) {
  /**
   * requireContext throws once the fragment is detached. message therefore reads fragment.context
   * instead, so it can still run late without failing.
   */
  internal val context get() = fragment.requireContext()
  /**
   * The repository is created on first use, with whatever context the fragment has at that moment.
   */
  internal val repository by lazy { LocalSoundRepository(context) }
  val preview = SoundPreviewPlayer { message("Не удалось прослушать звук") }
  /**
   * A non-null category means a panel is showing, and most methods return early while it is null.
   */
  private var category: SoundCategory? = null
  private var host: RecyclerView? = null
  private var localAdapter: LocalAdapter? = null
  private var statusAdapter: RemoteStatusAdapter? = null
  private var remoteAdapter: RecyclerView.Adapter<*>? = null
  private var retryRemote: (() -> Unit)? = null
  private var localTab: TextView? = null
  private var remoteTab: TextView? = null
  private var sourceSelector: View? = null
  /**
   * showingLocal, remoteStatus and remoteLoading are read by RemoteStatusAdapter at bind time, so
   * changes must be followed by notifyItemChanged(0) to show up.
   */
  private var showingLocal = true
  private var remoteStatus = "Загружаем каталог…"
  private var remoteLoading = true
  /**
   * The picked category and URI wait here until consumeImport can run with a live view. save and
   * restore keep them across recreation.
   */
  private var pendingCategory: SoundCategory? = null
  private var pendingUri: Uri? = null
  private var listJob: Job? = null
  /**
   * At most one active operation at a time; runOperation and chooseFile both refuse to start while
   * it is active.
   */
  private var operation: Job? = null
  internal var progress: LauncherDialogHelper.ProgressHandle? = null
  private var dialog: AlertDialog? = null

  private val chooser = fragment.registerForActivityResult(
    ActivityResultContracts.OpenDocument()
  ) { uri ->
    pendingUri = uri
    // A cancelled pick also drops the target category, so a later consumeImport has nothing stale
    // to import.
    if (uri == null) pendingCategory = null
    consumeImport()
  }

  fun restore(state: Bundle?) {
    // With no saved state, the local tab is the default.
    showingLocal = state?.getBoolean("sound.source.local", true) ?: true
    // The category is matched by enum name, so an unknown saved name gives null and the pending
    // import is silently dropped.
    pendingCategory = state?.getString("sound.import.category")
      ?.let { saved -> SoundCategory.values().firstOrNull { it.name == saved } }
    pendingUri = state?.getString("sound.import.uri")?.let(Uri::parse)
  }

  fun save(state: Bundle) {
    state.putBoolean("sound.source.local", showingLocal)
    state.putString("sound.import.category", pendingCategory?.name)
    state.putString("sound.import.uri", pendingUri?.toString())
  }

  /**
   * consumeImport runs here as well, to handle a picker result that arrived or was restored before
   * the list view existed.
   */
  fun attach(recycler: RecyclerView) {
    host = recycler
    sourceSelector = fragment.view?.findViewById(R.id.neizzir_sound_sources)
    localTab = fragment.view?.findViewById<TextView>(R.id.neizzir_sound_source_local)
    remoteTab = fragment.view?.findViewById<TextView>(R.id.neizzir_sound_source_remote)
    localTab?.setOnClickListener { selectSource(local = true) }
    remoteTab?.setOnClickListener { selectSource(local = false) }
    consumeImport()
  }

  private fun selectSource(local: Boolean) {
    if (category == null) return
    // The preview is stopped only on an actual tab switch, so tapping the already-selected tab
    // keeps playback going.
    if (showingLocal != local) preview.stop()
    showingLocal = local
    renderSource()
  }

  private fun renderSource() {
    if (category == null) return
    // The remote tab shows the status row until the catalog has entries
    val adapter = if (showingLocal) localAdapter
    else remoteAdapter?.takeIf { it.itemCount > 0 } ?: statusAdapter
    // The identity check skips reassigning the adapter the list already has, which would otherwise
    // throw away and rebind its rows.
    host?.let { list -> if (list.adapter !== adapter) list.adapter = adapter }
    listOf(localTab to showingLocal, remoteTab to !showingLocal).forEach { (tab, selected) ->
      tab ?: return@forEach
      tab.isSelected = selected
      tab.setTextColor(Color.parseColor(if (selected) "#00E5CC" else "#808080"))
      tab.background = GradientDrawable().apply {
        // The radius is in pixels, for example 9 dp at density 2.0 gives 18 px.
        cornerRadius = dp(9).toFloat()
        setColor(
          Color.parseColor(
            if (selected) "#1A00E5CC" else "#00000000"
          )
        )
      }
    }
  }

  /**
   * clear runs first, so the previous category's jobs, dialog and adapters are gone before new
   * ones are built. The remote side starts as loading until setRemote or onPause changes it.
   */
  fun show(value: SoundCategory, onRetryRemote: () -> Unit) {
    clear()
    category = value
    retryRemote = onRetryRemote
    localAdapter = LocalAdapter(value)
    remoteStatus = "Загружаем каталог…"
    remoteLoading = true
    statusAdapter = RemoteStatusAdapter()
    sourceSelector?.isVisible = true
    renderSource()
    refresh()
  }

  fun setRemote(value: SoundCategory, adapter: RecyclerView.Adapter<*>) {
    // A catalog delivered for a category that is no longer shown is ignored.
    if (category != value) return
    remoteAdapter = adapter
    remoteLoading = false
    // This text only appears if the delivered adapter is empty, because renderSource falls back to
    // the status row when itemCount is 0.
    remoteStatus = "Каталог недоступен\nНажмите, чтобы повторить"
    statusAdapter?.notifyItemChanged(0)
    renderSource()
  }

  fun isVisible(): Boolean = category != null

  /**
   * If the catalog never arrived, the status row stops showing loading and becomes tappable, so
   * the user can start the load again.
   */
  fun onPause() {
    preview.stop()
    if (remoteAdapter == null) {
      remoteLoading = false
      remoteStatus = "Нажмите, чтобы загрузить каталог"
      statusAdapter?.notifyItemChanged(0)
    }
  }

  /**
   * The running operation and the tab views are kept, so an install continues while the user moves
   * to another category.
   */
  fun clear() {
    preview.stop()
    listJob?.cancel()
    dialog?.dismiss()
    dialog = null
    category = null
    localAdapter = null
    statusAdapter = null
    sourceSelector?.isVisible = false
    remoteAdapter = null
    retryRemote = null
  }

  fun destroyView() {
    clear()
    // Cancelling the operation does not interrupt installFiles itself, which runs under
    // NonCancellable.
    operation?.cancel()
    progress?.dismiss()
    progress = null
    host = null
    sourceSelector = null
    localTab = null
    remoteTab = null
  }

  internal fun refresh() {
    val selected = category ?: return
    val adapter = localAdapter ?: return
    // Any earlier load is cancelled, so only the latest listing can reach the adapter.
    listJob?.cancel()
    listJob = fragment.viewLifecycleOwner.lifecycleScope.launch {
      try {
        val items = repository.list(selected)
        // Skip the result if another category was opened meanwhile
        if (localAdapter === adapter) {
          // Playback is stopped before swapping the items, because rows are rebound and their
          // positions change.
          preview.stop()
          adapter.items = items
          adapter.notifyDataSetChanged()
        }
      } catch (error: CancellationException) {
        throw error
      } catch (_: Exception) {
        message("Не удалось прочитать библиотеку звуков")
      }
    }
  }

  private fun chooseFile(value: SoundCategory) {
    if (operation?.isActive == true) {
      message("Дождитесь завершения обработки")
      return
    }
    preview.stop()
    // The target is stored before launching the picker, so both the result callback and saved
    // state know where the file goes.
    pendingCategory = value
    try {
      // The HIT category accepts only MP3 MIME types; every other category also accepts WAV types.
      chooser.launch(
        if (value == SoundCategory.HIT) arrayOf("audio/mpeg", "audio/mp3")
        else arrayOf(
          "audio/mpeg",
          "audio/mp3",
          "audio/wav",
          "audio/x-wav",
          "audio/wave",
          "audio/vnd.wave"
        )
      )
    } catch (_: Exception) {
      // launch throws when no app can handle OpenDocument, so the pending target is cleared again.
      pendingCategory = null
      message("На устройстве нет приложения для выбора файлов")
    }
  }

  private fun consumeImport() {
    // Without a host list or fragment view the import waits, and pendingUri and pendingCategory
    // stay set.
    if (host == null || fragment.view == null) return
    val uri = pendingUri ?: return
    val target = pendingCategory ?: return
    // Both pending values are cleared before the operation starts, so a second call from attach or
    // the callback cannot import the same file twice.
    pendingUri = null
    pendingCategory = null
    runOperation("Проверка звука") {
      val item = repository.import(uri, target)
      refresh()
      // If the user is still on the imported category, the panel switches to the local tab and
      // offers install slots; otherwise only a toast confirms the import.
      if (category == target) {
        selectSource(local = true)
        showAssignments(item)
      }
      else message("Звук добавлен в «Мои звуки»")
    }
  }

  private fun showAssignments(item: LocalSound) {
    preview.stop()
    // The first action installs into every slot, followed by one action per slot numbered from 1.
    // For example, three slots give four actions: all, Slot 1, Slot 2 and Slot 3.
    val actions = mutableListOf(
      ActionItem(
        "На все звуки",
        "Заменить все звуки этой категории",
        true
      ) { install(item, item.category.slots) }
    )
    item.category.slots.forEachIndexed { index, slot ->
      actions.add(ActionItem("Слот ${index + 1}", "Заменить только этот звук") {
        install(item, listOf(slot))
      })
    }
    // Any earlier dialog is dismissed, so only one dialog is tracked and clear can close it.
    dialog?.dismiss()
    dialog = LauncherDialogHelper.showActionDialog(
      context,
      "Установить звук",
      item.name + "\nИзменения применятся при следующем запуске игры",
      actions
    )
  }

  private fun install(item: LocalSound, slots: List<String>) {
    runOperation("Установка звука") {
      // A game launch in progress stops the block before any file is touched.
      if (GameStarter.isStarting) throw IllegalStateException("Дождитесь завершения запуска игры")
      val source = repository.file(item)
      // Validation runs on the IO dispatcher, off the main thread, before anything is written.
      withContext(Dispatchers.IO) { InstallSoundValidation(source, item)() }
      // Every chosen slot is mapped to the same source file, for example ["a","b"] becomes
      // {a→source, b→source}.
      installFiles(item.category, slots.associateWith { source })
      installedMessage(item.category)
    }
  }

  fun installRemote(value: SoundCategory, folder: File) {
    runOperation("Установка звуков") {
      if (GameStarter.isStarting) throw IllegalStateException("Дождитесь завершения запуска игры")
      val sources = withContext(Dispatchers.IO) { RemoteSoundFiles(value, folder)() }
      // An empty file set stops the block here, before installFiles is called.
      if (sources.isEmpty()) throw IllegalArgumentException("Файлы звуков не найдены")
      installFiles(value, sources)
      installedMessage(value)
    }
  }

  // Runs to completion even if the caller is cancelled, so resources are not left half-written
  private suspend fun installFiles(value: SoundCategory, files: Map<String, File>): Unit =
    withContext(Dispatchers.IO + NonCancellable) {
      // The launch check is repeated on the IO thread, right before the resources are edited,
      // since a launch may have begun during validation.
      if (GameStarter.isStarting) throw IllegalStateException("Дождитесь завершения запуска игры")
      CustomResources.edit(context, InstallFilesStage(files, value, this@SoundCustomizationController))
    }

  private fun installedMessage(value: SoundCategory) {
    // The hint is added only for HIT when the iKolokol value in settings.ini is anything other
    // than 1.
    val disabled = value == SoundCategory.HIT &&
        SettingsRepository(context).readKeyValue(File(context.filesDir, "settings.ini"), "iKolokol") != 1
    message(
      if (disabled) "Звук установлен. Включите «Звуки попадания» в настройках. Изменения — после запуска игры"
      else "Звуки установлены. Изменения — при следующем запуске игры"
    )
  }

  private fun delete(item: LocalSound) {
    // The confirm dialog is stored in dialog, so clear or a new dialog dismisses it.
    dialog = LauncherDialogHelper.showConfirmDialog(
      context,
      "Удалить из моих звуков?",
      item.name + "\nУстановленный в игре звук сохранится.",
      confirmText = "Удалить",
      onConfirm = { runOperation("Удаление звука") { DeleteSoundAction(this@SoundCustomizationController, item)() } }
    )
  }

  /**
   * This is the only entry point for long work. A second call while a job is active shows a toast
   * and is dropped.
   */
  private fun runOperation(title: String, block: suspend () -> Unit) {
    if (operation?.isActive == true) {
      message("Дождитесь завершения обработки")
      return
    }
    preview.stop()
    val handle = LauncherDialogHelper.createBusyDialog(context, title, "Пожалуйста, подождите...")
    // The handle is kept in progress so destroyView can dismiss the dialog. OperationRunner
    // receives the same handle together with this controller.
    progress = handle
    handle.show()
    operation = fragment.viewLifecycleOwner.lifecycleScope.launch {
      OperationRunner(block, this@SoundCustomizationController, handle)()
    }
  }

  internal fun message(text: String) {
        fragment.context?.let { NeizzirToast.show(it, text, 1) }
  }

  /**
   * The pixel value is truncated, for example 6 dp at density 2.75 gives 16.5, which becomes 16
   * px.
   */
  private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

  private inner class LocalAdapter(
    private val value: SoundCategory,
  ) : RecyclerView.Adapter<LocalHolder>() {
    // items is replaced wholesale by refresh, which then calls notifyDataSetChanged.
    var items: List<LocalSound> = emptyList()

    // The first row is the "add your own sound" button
    override fun getItemCount() = items.size + 1

    // Only an empty card with a vertical body is built here; all row content is rebuilt in
    // onBindViewHolder.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocalHolder {
      val card = MaterialCardView(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(6) }
        radius = dp(12).toFloat()
        cardElevation = 0f
        setCardBackgroundColor(Color.parseColor("#1A1A1F"))
      }
      return LocalHolder(
        card,
        LinearLayout(parent.context).apply {
          orientation = LinearLayout.VERTICAL
          minimumHeight = dp(56)
          gravity = Gravity.CENTER_VERTICAL
          setPadding(dp(10), dp(6), dp(6), dp(6))
          card.addView(this)
        }
      )
    }

    override fun onBindViewHolder(holder: LocalHolder, position: Int) {
      // A recycled holder may still own the playing preview, so it is stopped before the row is
      // rebound to another item.
      if (holder.key != null && preview.activeKey == holder.key) preview.stop()
      holder.key = null
      // Children are cleared and click state is reset on each bind, because the same holder can
      // switch between the add row and an item row.
      holder.body.removeAllViews()
      val card = holder.itemView as MaterialCardView
      card.setOnClickListener(null)
      card.isClickable = false
      card.strokeWidth = if (position == 0) dp(1) else 0
      card.strokeColor = Color.parseColor("#3300E5CC")
      val row = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
      }
      if (position == 0) {
        row.addView(
          ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(dp(34), dp(34))
            setImageResource(R.drawable.neizzir19_ic_add)
            setColorFilter(Color.parseColor("#00E5CC"))
            setPadding(dp(7), dp(7), dp(7), dp(7))
            background = GradientDrawable().apply {
              cornerRadius = dp(10).toFloat()
              setColor(Color.parseColor("#1A00E5CC"))
            }
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
          }
        )
        row.addView(textColumn().apply {
          addView(label("Добавить свой звук", bold = true).apply {
            setTextColor(Color.parseColor("#00E5CC"))
          })
          addView(label(value.hint, bold = false))
        })
        card.isClickable = true
        card.isFocusable = true
        card.setOnClickListener { chooseFile(value) }
        holder.body.addView(row)
        // The settings file is read on each bind of the add row for HIT, so the hint follows the
        // current value of iKolokol.
        if (value == SoundCategory.HIT && SettingsRepository(context).readKeyValue(
            File(context.filesDir, "settings.ini"), "iKolokol") != 1
        ) {
          holder.body.addView(label("Включите «Звуки попадания» в настройках", bold = false).apply {
            maxLines = 2
            setPadding(dp(42), dp(5), dp(4), 0)
          })
        }
        // The add row returns here so that it never reads items.
        return
      }
      card.isFocusable = false
      // Items start at adapter position 1 because position 0 is the add row.
      val item = items[position - 1]
      // The key joins category name and item id, and preview.activeKey is compared against it to
      // tell whether this row is playing.
      val key = "local:${value.name}:${item.id}"
      holder.key = key
      row.addView(icon(R.drawable.neizzir_ic_play, "Прослушать звук").apply {
        setOnClickListener {
          // The callback marks the play icon as selected while this key is playing.
          preview.toggle(
            key,
            listOf(repository.file(item).absolutePath),
            { playing -> isSelected = playing }
          )
        }
      })
      row.addView(textColumn().apply {
        addView(label(item.name, bold = true))
        addView(
          label(
            "%.1f с · %s · %.0f КБ".format(
              Locale.getDefault(),
              item.info.durationMs / 1000.0,
              item.info.extension.uppercase(Locale.ROOT),
              item.bytes / 1024.0
            ),
            bold = false
          )
        )
      })
      row.addView(icon(R.drawable.neizzir20_ic_download, "Установить звук").apply {
        setOnClickListener { showAssignments(item) }
      })
      row.addView(icon(R.drawable.neizzir19_ic_delete, "Удалить из моих звуков").apply {
        setColorFilter(Color.parseColor("#808080"))
        setOnClickListener { delete(item) }
      })
      holder.body.addView(row)
    }

    // A row that leaves the screen while playing stops the preview, so no sound plays from an
    // unseen row.
    override fun onViewRecycled(holder: LocalHolder) {
      if (holder.key != null && preview.activeKey == holder.key) preview.stop()
      holder.key = null
    }

    // A width of 0 with weight 1 lets the text take the space left between the icons, and its
    // labels ellipsize instead of pushing the icons out.
    private fun textColumn() = LinearLayout(context).apply {
      layoutParams = LinearLayout.LayoutParams(
        0,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        1f
      ).apply {
        marginStart = dp(8)
        marginEnd = dp(4)
      }
      orientation = LinearLayout.VERTICAL
    }

    private fun label(text: String, bold: Boolean) = TextView(context).apply {
      this.text = text
      textSize = if (bold) 13f else 11f
      maxLines = 1
      ellipsize = TextUtils.TruncateAt.END
      setTextColor(Color.parseColor(if (bold) "#FFFFFF" else "#808080"))
      if (bold) typeface = ResourcesCompat.getFont(
        context,
        R.font.montserrat_extra_bold
      )
      setPadding(0, dp(2), 0, dp(2))
    }

    private fun icon(resource: Int, description: String) =
      ImageView(context).apply {
        layoutParams = LinearLayout.LayoutParams(dp(40), dp(44))
        setPadding(dp(10), dp(12), dp(10), dp(12))
        setImageResource(resource)
        setColorFilter(Color.parseColor("#00E5CC"))
        setBackgroundResource(R.drawable.neizzir20_ripple_circle)
        contentDescription = description
      }
  }

  /**
   * A one-row adapter that shows the controller's remoteStatus and lets the user retry the remote
   * load.
   */
  private inner class RemoteStatusAdapter :
    RecyclerView.Adapter<RemoteStatusAdapter.Holder>() {
    override fun getItemCount() = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
      TextView(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
        )
        gravity = Gravity.CENTER
        textSize = 12f
        setPadding(dp(16), dp(20), dp(16), dp(20))
        setTextColor(Color.parseColor("#808080"))
      }
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
      holder.text.text = remoteStatus
      // While loading, the row is shown as disabled and taps are ignored.
      holder.text.isEnabled = !remoteLoading
      holder.text.setOnClickListener {
        // A tap switches back to loading and rebinds the row before calling retryRemote, so a
        // second tap cannot start a second load.
        if (!remoteLoading) {
          remoteLoading = true
          remoteStatus = "Загружаем каталог…"
          notifyItemChanged(0)
          retryRemote?.invoke()
        }
      }
    }

    inner class Holder(val text: TextView) : RecyclerView.ViewHolder(text)
  }

  /**
   * key is the preview key of the item the holder currently shows, and it is null for the add row
   * and for recycled holders.
   */
  class LocalHolder(view: View, val body: LinearLayout) :
    RecyclerView.ViewHolder(view) { var key: String? = null }
}
