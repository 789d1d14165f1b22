/*
 * Maps an index to the key of that snapshot item via the transform.
 */
package com.evlerio.softphone.ui

class ItemKeyLambda(
    private val keyTransform: Function1<Any, Any>,
    private val itemsSnapshot: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any =
        keyTransform(itemsSnapshot[index])
}
