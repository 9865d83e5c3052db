package com.evvotec.player.ui

/** Default content type for list items: none. */
object SeriesDefaultContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
