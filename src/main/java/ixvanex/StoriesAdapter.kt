/*
 * Binds the displayed stories to item views. submitStories replaces the list and the focus
 * callback, then rebinds everything; updatePresentation and updateSeen record ids and rebind only
 * the matching item. Binding reads the theme, layout and item height set beforehand, and loads
 * each preview from a file cache on disk, downloading it on first use.
 */
package ixvanex

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import com.calbedex.android_sdk.R
import cytezo.CyteZo
import entity.PresentationEntity
import entity.SeenEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import models.ContentPlacement
import models.StoryItem
import models.StoryTapAction
import storiestheme.WidgetTheme
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The widget's list: one item per displayed story, its preview image over its title, styled by
 * the theme; stories seen in the player are dimmed and get the seen ring.
 */
internal class StoriesAdapter(
    private val onTap: (StoryItem) -> Unit,
    private val onOpen: (story: StoryItem, position: Int, view: View) -> Unit
) : RecyclerView.Adapter<StoriesAdapter.Holder>() {

    var items: List<StoryItem> = emptyList()
        private set
    /** The ids of all the widget's stories, displayed or not. */
    var itemIds: LongArray = longArrayOf()
        private set
    var allStories: List<StoryItem> = emptyList()
        private set

    /**
     * setTheme must be called before the first bind, or onBindViewHolder throws for an
     * uninitialized property.
     */
    private lateinit var theme: WidgetTheme
    private var widgetLayout = WidgetLayout.DYNAMIC
    private var itemHeight = ViewGroup.LayoutParams.WRAP_CONTENT
    private var scrollAndFocus: (Int) -> Unit = {}
    /**
     * These id sets only grow here; submitStories keeps them, so marks survive a new list.
     */
    private val seenIds = HashSet<Long>()
    private val presentedIds = HashSet<Long>()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.ivStoryPreview)
        val title: TextView = view.findViewById(R.id.tvStoryTitle)
    }

    fun setWidgetLayout(layout: WidgetLayout) {
        widgetLayout = layout
    }

    fun setItemHeight(height: Int) {
        itemHeight = height
    }

    fun setTheme(theme: WidgetTheme) {
        this.theme = theme
    }

    @SuppressLint("NotifyDataSetChanged")
    fun submitStories(ids: LongArray, displayed: List<StoryItem>?, all: List<StoryItem>?, scrollAndFocus: (Int) -> Unit) {
        itemIds = ids
        items = displayed.orEmpty()
        allStories = all.orEmpty()
        this.scrollAndFocus = scrollAndFocus
        notifyDataSetChanged()
    }

    fun updatePresentation(presentation: PresentationEntity) {
        presentedIds.add(presentation.storyId)
        notifyStory(presentation.storyId)
    }

    fun updateSeen(seen: SeenEntity) {
        seenIds.add(seen.storyId)
        notifyStory(seen.storyId)
    }

    /**
     * Only the first displayed story with this id is rebound; an id not displayed changes nothing
     * beyond the recorded set.
     */
    private fun notifyStory(id: Long) {
        val index = items.indexOfFirst { it.dto.id == id }
        if (index >= 0) notifyItemChanged(index)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(LayoutInflater.from(parent.context).inflate(R.layout.calbedex_story_item, parent, false))
        holder.itemView.setOnClickListener {
            val position = holder.bindingAdapterPosition
            // A click arriving while the item is being removed or moved has no position and is
            // ignored.
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            // onTap runs before onOpen, both with the same story and position.
            onTap(items[position])
            onOpen(items[position], position, it)
        }
        // A story reached by focus (keyboard, TalkBack) is scrolled into view.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && holder.bindingAdapterPosition != RecyclerView.NO_POSITION)
                scrollAndFocus(holder.bindingAdapterPosition)
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val story = items[position]
        val inline = theme.titlePlacement == ContentPlacement.INLINE
        // The seen look needs both the theme's markAsSeen and an id recorded by updateSeen.
        val seen = theme.markAsSeen && story.dto.id in seenIds

        holder.itemView.updateLayoutParams<RecyclerView.LayoutParams> {
            // A DYNAMIC grid's items fill their cells; otherwise each story is as wide as styled.
            width = if (widgetLayout == WidgetLayout.DYNAMIC && theme.layoutType == StoryTapAction.GRID)
                // With storyWidth 80 and storyPadding 4 a story is 88 wide, its padding on both
                // sides included.
                ViewGroup.LayoutParams.MATCH_PARENT else theme.storyWidth + 2 * theme.storyPadding
            height = itemHeight
            marginEnd = theme.storySpacing
        }
        holder.itemView.setPadding(theme.storyPadding, theme.storyPadding, theme.storyPadding, theme.storyPadding)
        // A presented story's view is in the activated state, which its drawables can style.
        holder.itemView.isActivated = story.dto.id in presentedIds
        holder.itemView.contentDescription = story.dto.name

        holder.image.updateLayoutParams<RelativeLayout.LayoutParams> {
            // Inline, the image drops its ABOVE rule and can lie under the title; otherwise it
            // ends above the title.
            if (inline) removeRule(RelativeLayout.ABOVE) else addRule(RelativeLayout.ABOVE, R.id.tvStoryTitle)
        }
        val border = theme.storyImageBorderSize
        holder.image.background = GradientDrawable().apply {
            setStroke(border, if (seen) theme.seenColor else theme.storyImageBorderColor)
        }
        // Padding equal to the stroke width keeps the picture inside the ring.
        holder.image.setPadding(border, border, border, border)
        holder.image.alpha = if (seen) 0.6f else 1f
        loadPreview(holder.image, story.preview)

        holder.title.apply {
            visibility = if (theme.isStoryTitleVisible) View.VISIBLE else View.GONE
            text = story.dto.name
            textSize = theme.storyTitleSize.toFloat()
            setTextColor(theme.storyTitleColor)
            // Over the image the title gets a shadow, so it stays readable on light pictures.
            setShadowLayer(if (inline) 2f else 0f, 0f, 1f, Color.BLACK)
            setPadding(theme.storyTitleHorizontalPadding, 0, theme.storyTitleHorizontalPadding, 0)
        }
    }

    /** Shows the placeholder, then the preview from the image cache, downloading it first if needed. */
    private fun loadPreview(image: ImageView, url: String?) {
        // The tag records which URL this view is waiting for, so a later result for another URL is
        // ignored.
        image.tag = url
        image.setImageResource(R.drawable.calbedex_preview_placeholder)
        // Without a URL the placeholder stays.
        url ?: return
        CyteZo.instance.scope.launch {
            // Download and decoding run on the IO dispatcher; decodeFile gives null for a file it
            // cannot decode, and the placeholder then stays.
            val bitmap = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(cachedFile(url).path) }
            // The holder may show another story by now.
            if (image.tag == url && bitmap != null) image.setImageBitmap(bitmap)
        }
    }

    private fun cachedFile(url: String): File {
        // The cache name is the URL's hash as eight hex digits, e.g. a hash of 255 gives 000000ff.
        val file = File(CyteZo.instance.imageCacheDir, "%08x".format(url.hashCode()))
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            // Writing to a .part file first means the final name, which exists() checks, only
            // appears once the download is complete.
            val part = File(file.path + ".part")
            (URL(url).openConnection() as HttpURLConnection).inputStream.use { input ->
                part.outputStream().use { input.copyTo(it) }
            }
            part.renameTo(file)
        }
        return file
    }
}
