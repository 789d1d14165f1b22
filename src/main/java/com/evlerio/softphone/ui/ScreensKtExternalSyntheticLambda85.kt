package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.evlerio.softphone.data.TeamChannel

/**
 * The Modifier sits at f$7 between two Function0 fields, not at the end.
 */
class ScreensKtExternalSyntheticLambda85(
    @JvmField val `f$0`: TeamChannel,
    @JvmField val `f$1`: List<*>,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: Function0<*>,
    @JvmField val `f$5`: Function3<*, *, *, *>,
    @JvmField val `f$6`: Function0<*>,
    @JvmField val `f$7`: Modifier,
    @JvmField val `f$8`: Function0<*>,
    @JvmField val `f$9`: Int,
    @JvmField val `f$10`: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Forwards all eleven fields, then composer and changed. f$4, f$6 and f$8 are all Function0
     * and tied to their slots only by position.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return screensLambda85(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, composer, changed)
    }
}
