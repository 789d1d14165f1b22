package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * f$5 to f$7 are all Function2, so only a match with the parameter order of screensLambda13 keeps
 * them straight.
 */
class ScreensKtExternalSyntheticLambda13(
    @JvmField val `f$0`: Boolean,
    @JvmField val `f$1`: List<*>,
    @JvmField val `f$2`: List<*>,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: Function0<*>,
    @JvmField val `f$5`: Function2<*, *, *>,
    @JvmField val `f$6`: Function2<*, *, *>,
    @JvmField val `f$7`: Function2<*, *, *>,
    @JvmField val `f$8`: Function3<*, *, *, *>,
    @JvmField val `f$9`: Function0<*>,
    @JvmField val `f$10`: Modifier,
    @JvmField val `f$11`: Int,
    @JvmField val `f$12`: Int,
    @JvmField val `f$13`: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Composer and changed always come last, after the three trailing Int fields.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return screensLambda13(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, composer, changed)
    }
}
