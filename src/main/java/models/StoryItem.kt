package models

import app.story.StoryType
import app.widget.Story
import cytezo.CyteZo
import org.json.JSONObject

/**
 * A story as the app sees it: the server's story of one widget.
 */
public data class StoryItem internal constructor(
    internal val dto: Story,
    public val widgetId: Long
) {
    /**
     * Only constructor properties take part in equals and hashCode. Items differing only in
     * tracking id are equal.
     */
    private var trackingId: String? = null

    /** An ad, served or custom. */
    public val isAd: Boolean
        get() = dto.storyType == StoryType.AD || dto.storyType == StoryType.CUSTOM_AD

    /** A served ad placed at the top of the widget. */
    public val isTopAd: Boolean get() = isAd && dto.contentType == "top_ad"

    /** The image the widget shows for this story. */
    public val preview: String? get() = dto.thumbnail ?: dto.resizedPoster ?: dto.originalPoster

    /** The story's page, with the tracking id when one is set. */
    internal val baseUrl: String
        get() = "${CyteZo.instance.baseUrl}stories/${CyteZo.instance.accountId}/${dto.handle}?platform=android" +
            (trackingId?.let { "&cid=$it" } ?: "")

    /** The JSON the page's template reads for this story. */
    internal val mobileData: String
        get() = JSONObject().put("story", dto.id).put("handle", dto.handle).put("widget", widgetId)
            .put("cid", trackingId ?: JSONObject.NULL).put("platform", "android").toString()

    /**
     * baseUrl and mobileData are rebuilt on every read, so they pick this up at once.
     */
    internal fun setTrackingId(trackingId: String?) {
        this.trackingId = trackingId
    }
}
