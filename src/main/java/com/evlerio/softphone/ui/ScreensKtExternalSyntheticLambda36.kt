package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Fields are read-only vals, so new lists or strings need a new instance.
 */
class ScreensKtExternalSyntheticLambda36(
    @JvmField val `f$0`: List<*>,
    @JvmField val `f$1`: List<*>,
    @JvmField val `f$2`: String,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: Function1<*, *>,
    @JvmField val `f$5`: Function0<*>,
    @JvmField val `f$6`: Function1<*, *>,
    @JvmField val `f$7`: Function1<*, *>,
    @JvmField val `f$8`: Modifier,
    @JvmField val `f$9`: Int,
    @JvmField val `f$10`: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * f$4, f$6 and f$7 are all Function1 and keep their meaning only by position.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return screensLambda36(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, composer, changed)
    }
}
