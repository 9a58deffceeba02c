/*
 * Shows a swipeable gallery of the media paths passed in the launching intent and lets the user
 * delete or share the item on screen. onCreate reads the path list and turns each entry into a
 * MediaInfo: paths ending in .jpeg become images, and all others become videos with a placeholder.
 * It then hands that list to a ScrollGalleryView. The raw path list and the MediaInfo list stay
 * index-aligned with the gallery's current item, so delete removes the same index from both before
 * the view, and share looks up the path and the loader by that index. The activity closes itself
 * whenever no media is left.
 */
package com.Renrivo.android.slitte.ar

import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toFile

import com.Renrivo.android.helpers.FileViewHelper
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.icons.iconify.IconDrawable
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.R.id as ViewIds
import com.Renrivo.android.slitte.components.scrollgalleryview.MediaInfo
import com.Renrivo.android.slitte.components.scrollgalleryview.ScrollGalleryView
import com.Renrivo.android.slitte.components.scrollgalleryview.builder.GallerySettings
import com.Renrivo.android.slitte.components.scrollgalleryview.loader.CoilDSL
import com.Renrivo.android.slitte.util.TextStrings
import com.renrivo.javaLogger.Log

import java.io.File

class GalleryActivity : AppCompatActivity() {
    companion object {
        private val TAG = GalleryActivity::class.java.name

        /**
         * Intent extra key under which callers pass an ArrayList of media path or file URI
         * strings.
         */
        const val INTENT_MEDIA_KEY = "media"
    }

    private lateinit var galleryView: ScrollGalleryView
    /**
     * Entry i is the MediaInfo built from mediaList entry i, and both are addressed by
     * galleryView.currentItem.
     */
    private lateinit var mediaInfoList: ArrayList<MediaInfo>
    /**
     * Null when the intent lacks the extra; mediaInfoList then stays empty and onCreate finishes.
     */
    private var mediaList: ArrayList<String>? = null

    private lateinit var fileViewHelper: FileViewHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ar_gallery)

        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }

        fileViewHelper = FileViewHelper(this)

        mediaList = intent.getStringArrayListExtra(INTENT_MEDIA_KEY)

        mediaInfoList = arrayListOf<MediaInfo>().apply {
            // The case-insensitive .jpeg suffix picks the image loader. Every other entry, for
            // example clip.mp4, goes through getExportedFile and is loaded as a video with the
            // placeholder drawable.
            mediaList?.forEach { media ->
                if (media.endsWith(".jpeg", true)) {
                    this.add(CoilDSL.image(media))
                } else {
                    this.add(CoilDSL.video(getExportedFile(media), R.drawable.placeholder_video))
                }
            }
        }

        // With no media the screen closes, as after deleting the last entry; the gallery view
        // is never set up.
        if (mediaInfoList.isEmpty()) {
            finish()
            return
        }

        // galleryView is only assigned here, with thumbnail size 200 and zoom enabled, and is fed
        // from mediaInfoList, so it stays unassigned when onCreate returned early.
        galleryView = ScrollGalleryView
            .from(findViewById<ScrollGalleryView>(ViewIds.scroll_gallery_view))
            .settings(
                GallerySettings
                    .from(supportFragmentManager)
                    .thumbnailSize(200)
                    .enableZoom(true)
                    .build()
            )
            .add(mediaInfoList)
            .build()
    }

    /**
     * Replaces the inflated delete and share icons with white, action-bar-sized Font Awesome
     * glyphs and sets their titles from TextStrings.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_ar_gallery, menu)

        // Apply Font-Awesome Icons
        menu.findItem(ViewIds.deleteMedia).apply {
            icon = IconDrawable(this@GalleryActivity, FAIconManager.getInstance(this@GalleryActivity).getFAIcon("fa-trash"))
                .colorRes(R.color.white)
                .actionBarSize()
            title = TextStrings.ArViewer.Gallery.deleteMenuItem
        }

        menu.findItem(ViewIds.shareMedia).apply {
            icon = IconDrawable(this@GalleryActivity, FAIconManager.getInstance(this@GalleryActivity).getFAIcon("fa-share-alt"))
                .colorRes(R.color.white)
                .actionBarSize()
            title = TextStrings.ArViewer.Gallery.shareMenuItem
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Up navigation closes the screen. Delete and share act on the item currently shown and
     * consume the event, and any other id falls through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            ViewIds.deleteMedia -> {
                deleteCurrentMediaFile()
                return true
            }
            ViewIds.shareMedia -> {
                shareCurrentMediaFile()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun getExportedFile(path: String): String {
        // Plain paths are wrapped as a file URI string; a path that already starts with "file"
        // is passed through unchanged.
        return if (!path.startsWith("file")) {
            Uri.fromFile(File(path)).toString()
        } else {
            path
        }
    }

    /**
     * Reads the stored entry at the gallery's current index and converts it to a File through its
     * URI; returns null when mediaList is null.
     */
    private fun getCurrentFile() = mediaList?.get(galleryView.currentItem)?.let { Uri.parse(it)?.toFile() }

    /**
     * Deletes the backing file if it exists and logs a failure instead of propagating it. It then
     * drops the current index from both lists and either closes the screen or removes the page
     * from the view.
     */
    private fun deleteCurrentMediaFile() {
        getCurrentFile()?.apply {
            if (exists()) {
                try {
                    delete()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.w(TAG, e, "Unable to delete media file!")
                }
            }
        }

        // Both list removals read galleryView.currentItem before the view changes, so they hit the
        // same index; with three items and currentItem 2, both lists lose index 2 and then the
        // view drops page 2.
        mediaInfoList.removeAt(galleryView.currentItem)
        // Keep the path list in step with the media list
        mediaList?.removeAt(galleryView.currentItem)
        if (mediaInfoList.isEmpty()) {
            // Early termination - no more media available.
            finish()
        } else {
            galleryView.removeMedia(galleryView.currentItem)
        }
    }

    /**
     * Does nothing when no file resolves. The MIME type comes from the item's loader: image/jpeg
     * when it reports an image, and video/mp4 otherwise, including when loader is null.
     */
    private fun shareCurrentMediaFile() {
        val file = getCurrentFile() ?: return
        val mimeType = if (mediaInfoList[galleryView.currentItem].loader?.isImage == true) "image/jpeg" else "video/mp4"
        fileViewHelper.shareFile(file, mimeType)
    }
}
