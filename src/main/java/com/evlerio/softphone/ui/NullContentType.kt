package com.evlerio.softphone.ui

/**
 * Default content type for list items: always `null`.
 */
object NullContentType : Function1<Any?, Nothing?> {
    /**
     * A null content type puts every item into one shared group.
     */
    override fun invoke(item: Any?): Nothing? = null
}
