package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.evlerio.softphone.data.Conversation

/**
 * Same field types as ScreensKtExternalSyntheticLambda21 but forwards to screensLambda17, so
 * merging the two would have to pick one target.
 */
class ScreensKtExternalSyntheticLambda17(
    @JvmField val `f$0`: Conversation,
    @JvmField val `f$1`: List<*>,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: Function0<*>,
    @JvmField val `f$6`: Function0<*>,
    @JvmField val `f$7`: Function3<*, *, *, *>,
    @JvmField val `f$8`: Function0<*>,
    @JvmField val `f$9`: Modifier,
    @JvmField val `f$10`: Int,
    @JvmField val `f$11`: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Passes every field on unchanged; nothing is checked or defaulted here.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return screensLambda17(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, composer, changed)
    }
}
