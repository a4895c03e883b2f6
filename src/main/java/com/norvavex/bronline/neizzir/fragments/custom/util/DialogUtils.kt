/*
 * Builds and shows dark-themed modal dialogs that display a single image or a three-column grid of
 * images, loaded either from local files or from URLs. Each public method passes a lambda to
 * createDialogContent, which builds a padded vertical LinearLayout and runs the lambda on it to
 * add the image views. The finished layout then goes to showStyledDialog, which puts an optional
 * title at the top and a close button at the bottom before wrapping it in an AlertDialog. Every
 * size is given in dp and converted with dpToPx, so the layout scales with screen density.
 */
package com.norvavex.bronline.neizzir.fragments.custom.util

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat

import com.norvavex.bronline.R
import com.norvavex.bronline.neizzir.network.NetworkImages
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

import java.io.File

/**
 * Stateless singleton: every call builds a brand-new view tree and dialog, so nothing is shared
 * between calls.
 */
object DialogUtils {
    
    /**
     * Shows an image in a custom dialog with styled title and close button.
     * 
     * @param context Context for creating views
     * @param file File to display
     * @param title Optional title for the dialog
     */
    fun showImageDialog(context: Context, file: File, title: String? = null) {
        // The lambda runs with the new LinearLayout as its receiver, so this.addView below appends
        // to the dialog's content.
        val content = createDialogContent(context) {
            // Create image view
            val imageCard = MaterialCardView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // At a density of 2.75, dpToPx(12) gives 33 pixels of corner radius.
                radius = dpToPx(context, 12).toFloat()
                cardElevation = 0f
                setCardBackgroundColor(Color.parseColor("#1A1A1F"))
            }
            
            val imageView = ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                // adjustViewBounds with WRAP_CONTENT height lets the view take the height that
                // matches the bitmap's aspect ratio within the card's width.
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
                // The file is decoded synchronously on the calling thread at full resolution.
                val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                // decodeFile returns null when the file is missing or cannot be decoded; the view
                // is then left without an image rather than throwing.
                if (bitmap != null) {
                    setImageBitmap(bitmap)
                }
            }
            
            imageCard.addView(imageView)
            this.addView(imageCard)
        }
        
        // showStyledDialog adds the title and close button to this same layout, so it must be
        // called after the image views are in place.
        showStyledDialog(context, content, title)
    }
    
    /**
     * Shows an image from URL in a custom dialog.
     * 
     * @param context Context for creating views
     * @param imageUrl Image URL
     * @param title Optional title for the dialog
     */
    fun showImageDialog(context: Context, imageUrl: String, title: String? = null) {
        val content = createDialogContent(context) {
            // Create image view
            val imageCard = MaterialCardView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                radius = dpToPx(context, 12).toFloat()
                cardElevation = 0f
                setCardBackgroundColor(Color.parseColor("#1A1A1F"))
            }
            
            val imageView = ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
                // Only the view and URL are passed here, unlike the grid variant, which also
                // passes a target size and crop flag.
                NetworkImages.loadUrl(view = this, url = imageUrl)
            }
            
            imageCard.addView(imageView)
            this.addView(imageCard)
        }
        
        showStyledDialog(context, content, title)
    }
    
    /**
     * Shows multiple images in a grid dialog with 3 columns.
     * 
     * @param context Context for creating views
     * @param files Array of image files to display
     * @param title Optional title for the dialog
     */
    fun showGridImageDialog(context: Context, files: Array<File>, title: String? = null) {
        // Each column is 90dp wide plus 4dp of margin on each side, so three columns span 294dp
        // before the 20dp content padding on each side is added.
        val columnsDialog = 3
        
        val content = createDialogContent(context) {
            // The ScrollView lets a grid taller than the dialog scroll; its 8dp top margin
            // separates it from the title once that is inserted.
            val scrollView = ScrollView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dpToPx(context, 8)
                }
            }
            
            // GridLayout fills rows left to right and wraps after columnCount children, so seven
            // images lay out as rows of 3, 3 and 1.
            val imagesGrid = GridLayout(context).apply {
                columnCount = columnsDialog
                setPadding(0, 0, 0, 0)
            }
            
            // At a density of 2.625, 90dp becomes 236 pixels, because toInt drops the fraction of
            // 236.25.
            val maxSizeImage = dpToPx(context, 90)
            val marginImage = dpToPx(context, 4)
            
            // An empty array adds no cells, so the dialog shows only the title and close button
            // around an empty scroll area.
            files.forEach { file ->
                val imageCard = MaterialCardView(context).apply {
                    // A fixed square cell size keeps every cell the same size regardless of each
                    // image's own dimensions.
                    layoutParams = GridLayout.LayoutParams().apply {
                        width = maxSizeImage
                        height = maxSizeImage
                        setMargins(marginImage, marginImage, marginImage, marginImage)
                    }
                    radius = dpToPx(context, 8).toFloat()
                    cardElevation = 0f
                    setCardBackgroundColor(Color.parseColor("#1A1A1F"))
                }
                
                val imageView = ImageView(context).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    // CENTER_CROP fills the square cell and trims whatever overflows, unlike
                    // FIT_CENTER in the single-image dialogs.
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    // A file that cannot be decoded leaves its cell as an empty card, but the cell
                    // still takes its place in the grid.
                    val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                    if (bitmap != null) {
                        setImageBitmap(bitmap)
                    }
                }
                
                imageCard.addView(imageView)
                imagesGrid.addView(imageCard)
            }
            
            scrollView.addView(imagesGrid)
            this.addView(scrollView)
        }
        
        showStyledDialog(context, content, title)
    }
    
    /**
     * Shows multiple images from URLs in a grid dialog with 3 columns.
     * 
     * @param context Context for creating views
     * @param imageUrls List of image URLs
     * @param title Optional title for the dialog
     */
    fun showGridImageDialog(context: Context, imageUrls: List<String>, title: String? = null) {
        // Same layout as the file-based grid: three 90dp cells per row with 4dp margins.
        val columnsDialog = 3
        
        val content = createDialogContent(context) {
            val scrollView = ScrollView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dpToPx(context, 8)
                }
            }
            
            val imagesGrid = GridLayout(context).apply {
                columnCount = columnsDialog
                setPadding(0, 0, 0, 0)
            }
            
            val maxSizeImage = dpToPx(context, 90)
            val marginImage = dpToPx(context, 4)
            
            // Cells are added in list order, so the grid position of each URL follows its index.
            imageUrls.forEach { imageUrl ->
                val imageCard = MaterialCardView(context).apply {
                    layoutParams = GridLayout.LayoutParams().apply {
                        width = maxSizeImage
                        height = maxSizeImage
                        setMargins(marginImage, marginImage, marginImage, marginImage)
                    }
                    radius = dpToPx(context, 8).toFloat()
                    cardElevation = 0f
                    setCardBackgroundColor(Color.parseColor("#1A1A1F"))
                }
                
                val imageView = ImageView(context).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    // The cell's pixel size and the crop flag are passed so the loader can size
                    // the image to match the 90dp square view.
                    NetworkImages.loadUrl(
                        view = this,
                        url = imageUrl,
                        width = maxSizeImage,
                        height = maxSizeImage,
                        centerCrop = true
                    )
                }
                
                imageCard.addView(imageView)
                imagesGrid.addView(imageCard)
            }
            
            scrollView.addView(imagesGrid)
            this.addView(scrollView)
        }
        
        showStyledDialog(context, content, title)
    }
    
    /**
     * Creates dialog content with background and padding
     */
    private fun createDialogContent(
        context: Context,
        contentBuilder: LinearLayout.() -> Unit
    ): LinearLayout {
        // A new layout is created on every call; showStyledDialog adds children to it, so it
        // cannot be reused for a second dialog.
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val padding = dpToPx(context, 20)
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(Color.parseColor("#121217"))
            // The builder runs after orientation, padding and background are set, so the views it
            // adds sit inside the 20dp padding.
            this.contentBuilder()
        }
    }
    
    /**
     * Shows a styled dialog with title and close button
     */
    private fun showStyledDialog(context: Context, contentView: LinearLayout, title: String?) {
        // Loading the font resource can throw; the fallback keeps the title and button bold
        // instead of letting the dialog fail to open.
        val extraBoldFont = try {
            ResourcesCompat.getFont(context, R.font.montserrat_extra_bold)
        } catch (e: Exception) {
            Typeface.DEFAULT_BOLD
        }
        
        // Add title if provided
        if (title != null) {
            // The title is built only when one is given; a null title leaves the images at the top
            // of the dialog.
            val titleView = TextView(context).apply {
                text = title
                setTextColor(Color.WHITE)
                textSize = 18f
                typeface = extraBoldFont
                setPadding(0, 0, 0, dpToPx(context, 16))
            }
            // Index 0 places the title above the content that the builder has already added.
            contentView.addView(titleView, 0)
        }
        
        // Add close button
        val btnClose = MaterialButton(context).apply {
            // A full-width button with a fixed 44dp height and a 16dp gap above it, appended after
            // the images.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(context, 44)
            ).apply {
                topMargin = dpToPx(context, 16)
            }
            text = "Закрыть"
            setTextColor(Color.parseColor("#0A0A0F"))
            setBackgroundColor(Color.parseColor("#00E5CC"))
            cornerRadius = dpToPx(context, 12)
            isAllCaps = false
            typeface = extraBoldFont
        }
        // Appended last, so the order of children is title, images, close button.
        contentView.addView(btnClose)
        
        // The dialog is created before the click listener is attached because the listener needs a
        // reference to it.
        val dialog = AlertDialog.Builder(context)
            .setView(contentView)
            .create()
        
        // With a transparent window background, the content layout's own background color is the
        // only fill that shows.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        
        // Dismissing is the button's only action; no result is reported back to the caller.
        btnClose.setOnClickListener {
            dialog.dismiss()
        }
        
        dialog.show()
    }
    
    /**
     * Converts dp to pixels
     */
    fun dpToPx(context: Context, dp: Int): Int {
        // Multiplies by the display density and truncates toward zero, so 20dp at a density of 1.5
        // gives 30 pixels, and 4dp at a density of 0.75 gives 3.
        return (dp * context.resources.displayMetrics.density).toInt()
    }
}
