package cytezo

import com.calbedex.android_sdk.R

// The code's names for the R classes aapt generates. The camelCase layout and anim names
// (handlerActivity, enterAnim, ...) are value aliases in res/values/calbedex.xml, since aapt
// only takes [a-z0-9_.] file names.
typealias StoriesIds = R.id
typealias StoriesLayouts = R.layout
typealias StoriesDimens = R.anim
typealias StoriesStyleable = R.styleable
