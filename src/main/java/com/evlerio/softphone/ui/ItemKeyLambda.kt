package com.evlerio.softphone.ui

class ItemKeyLambda(
    private val keyTransform: Function1<kotlin.Any, kotlin.Any>,
    private val itemsSnapshot: kotlin.collections.List<kotlin.Any>,
) : Function1<kotlin.Int, kotlin.Any> {
    /**
     * Looks up the captured list; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: kotlin.Int): kotlin.Any =
        keyTransform.invoke(itemsSnapshot[index])
}
