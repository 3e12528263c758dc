package app.widget

import l7.StoryEntity

/** The ads a widget's player may show, one configuration per ad source. */
internal data class AdsConfig(val ads: List<StoryEntity>)
