/*
 * Maps an index to the content type of that snapshot item via the transform.
 */
package com.evlerio.softphone.ui

class ItemContentTypeLambda(
    private val contentTypeTransform: Function1<Any, Any?>,
    private val itemsSnapshot: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        contentTypeTransform(itemsSnapshot[index])
}
