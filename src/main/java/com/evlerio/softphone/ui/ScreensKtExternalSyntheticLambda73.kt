package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer

/**
 * f$8 and f$9 are both Function1, and f$5 and f$6 are both Function0; swapping either pair still
 * compiles.
 */
class ScreensKtExternalSyntheticLambda73(
    @JvmField val `f$0`: Boolean,
    @JvmField val `f$1`: List<*>,
    @JvmField val `f$2`: List<*>,
    @JvmField val `f$3`: Boolean,
    @JvmField val `f$4`: String,
    @JvmField val `f$5`: Function0<*>,
    @JvmField val `f$6`: Function0<*>,
    @JvmField val `f$7`: Function2<*, *, *>,
    @JvmField val `f$8`: Function1<*, *>,
    @JvmField val `f$9`: Function1<*, *>,
    @JvmField val `f$10`: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Forwards eleven fields, then composer and changed, to screensLambda73.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return screensLambda73(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, composer, changed)
    }
}
