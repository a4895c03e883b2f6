/*
 * Lists remote animation items as compact rows with an eye button that calls onPreview and an
 * install button that calls onInstall with the item's local folder. After each install click, and
 * only after onInstall returns, the adapter edits settings.ini in the app's files directory so
 * that any line setting iStan to 1 now sets it to 0.
 */
package com.norvavex.bronline.neizzir.fragments.custom.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.fragments.custom.util.RemoteCustomItem
import java.io.File

class AnimationsAdapter(
    private val context: Context,
    private val items: List<RemoteCustomItem>,
    private val localFolderFor: (RemoteCustomItem) -> File,
    private val onPreview: (RemoteCustomItem) -> Unit,
    private val onInstall: (RemoteCustomItem, File) -> Unit
) : RecyclerView.Adapter<AnimationsAdapter.VH>() {

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val idText: TextView = itemView.findViewById(R.id.neizzir20_item_id)
        private val title: TextView = itemView.findViewById(R.id.neizzir20_item_title)
        private val eyeBtn: ImageView = itemView.findViewById(R.id.neizzir20_item_eye)
        private val installBtn: ImageView = itemView.findViewById(R.id.neizzir20_item_install)
        fun bind(item: RemoteCustomItem) {
            idText.text = item.id
            title.text = "Анимация #${item.id}"
            eyeBtn.visibility = View.VISIBLE
            eyeBtn.setOnClickListener { onPreview.invoke(item) }
            // The folder is resolved once per bind and captured by the click listener, not looked
            // up again at click time.
            val folder = localFolderFor.invoke(item)
            installBtn.setOnClickListener {
                onInstall.invoke(item, folder)
                resetIStanFlagIfNeeded()
            }
        }
    }

    /**
     * Rewrites settings.ini only if it exists and has a matching line; any read or write exception
     * is printed and swallowed, so the install click still completes.
     */
    private fun resetIStanFlagIfNeeded() {
        try {
            val f = File(context.filesDir, "settings.ini")
            if (!f.exists()) return
            val text = f.readText(Charsets.UTF_8)
            // MULTILINE makes ^ and $ match each line, and \b stops values like iStan=10 from
            // matching.
            val regex = Regex("^\\s*iStan\\s*=\\s*1\\b.*$", RegexOption.MULTILINE)
            if (!regex.containsMatchIn(text)) return
            // Only the first "= 1" in each matched line changes: "  iStan = 1 ; x" becomes "
            // iStan =0 ; x", and the rest of the line is kept.
            val newText = regex.replace(text) { mr ->
                Regex("=\\s*1\\b").replaceFirst(mr.value, "=0")
            }
            f.writeText(newText, Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(context).inflate(R.layout.neizzir20_item_custom_compact, parent, false)
        return VH(v)
    }
    override fun onBindViewHolder(holder: VH, position: Int) { holder.bind(items[position]) }
    override fun getItemCount(): Int = items.size
}
