package com.evlerio.softphone.ui

class ItemContentTypeLambda(
    private val contentTypeTransform: Function1<kotlin.Any, kotlin.Any?>,
    private val itemsSnapshot: kotlin.collections.List<kotlin.Any>,
) : Function1<kotlin.Int, kotlin.Any?> {
    /**
     * Index-based lookup into the captured list; the transform may return null.
     */
    override fun invoke(index: kotlin.Int): kotlin.Any? =
        contentTypeTransform.invoke(itemsSnapshot[index])
}
