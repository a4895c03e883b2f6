/*
 * Shows remote sound items as compact rows with an id, a prefixed title, a listen button and an
 * install button, all sharing one preview player. Each bound row keeps a key built from the item's
 * path and id, and playback stops whenever the row that owns it is rebound or recycled.
 */
package com.norvavex.bronline.neizzir.fragments.custom.sounds

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.fragments.custom.util.RemoteCustomItem
import java.io.File

// Компактный список звуков: один id, кнопка прослушивания и кнопка установки.
open class SoundCatalogAdapter(
    private val context: Context,
    private val items: List<RemoteCustomItem>,
    private val localFolderFor: (RemoteCustomItem) -> File,
    private val preview: SoundPreviewPlayer,
    private val titlePrefix: String,
    private val onItemSelected: (RemoteCustomItem, File) -> Unit
) : RecyclerView.Adapter<SoundCatalogAdapter.Holder>() {

    /**
     * Applies to every row; the setter rebinds all rows so each shows the change.
     */
    private var listenVisible = true

    fun setListenButtonVisibility(visible: Boolean) {
        // Playback stops before the rows are rebound, whatever value is passed.
        preview.stop()
        listenVisible = visible
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(context).inflate(R.layout.neizzir_item_sound_compact, parent, false))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // A reused holder may still hold the previous item's key; if that item is previewing,
        // playback stops so sound never continues under a row now showing another item.
        if (holder.key != null && preview.activeKey == holder.key) preview.stop()
        val item = items[position]
        // For example path "a" and id "7" give "remote:a:7", so equal ids in different folders get
        // different keys.
        val key = "remote:${item.remotePath}:${item.id}"
        holder.key = key
        holder.itemView.findViewById<TextView>(R.id.neizzir20_item_id).text = item.id
        holder.itemView.findViewById<TextView>(R.id.neizzir20_item_title).text = "$titlePrefix #${item.id}"
        holder.listen.visibility = if (listenVisible) View.VISIBLE else View.GONE
        // Each bind resets the button to its idle look; the player changes it later through the
        // callback passed to toggle.
        holder.update(false)
        holder.listen.setOnClickListener {
            preview.toggle(
                key,
                item.installPaths.map { it.path },
                holder::update
            )
        }
        holder.itemView.findViewById<ImageView>(R.id.neizzir20_item_install).apply {
            contentDescription = "Установить звуки"
            setOnClickListener {
                preview.stop()
                onItemSelected(item, localFolderFor(item))
            }
        }
    }

    override fun onViewRecycled(holder: Holder) {
        // Clearing the key keeps a later check from matching a row that is no longer bound.
        if (holder.key != null && preview.activeKey == holder.key) preview.stop()
        holder.key = null
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val listen: ImageView = view.findViewById(R.id.neizzir20_item_listen)
        var key: String? = null

        // Переключает иконку, цвет и описание кнопки прослушивания.
        fun update(playing: Boolean) {
            listen.setImageResource(if (playing) R.drawable.neizzir20_ic_stop else R.drawable.neizzir_ic_play)
            listen.setColorFilter(Color.parseColor(if (playing) "#EF4444" else "#00E5CC"))
            listen.contentDescription = if (playing) "Остановить звук" else "Прослушать звук"
        }
    }
}
