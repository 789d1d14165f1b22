package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer

/**
 * Holds ten values fixed for this instance's life, so every call reuses the same captured values.
 */
class ScreensKtExternalSyntheticLambda116(
    @JvmField val `f$0`: Boolean,
    @JvmField val `f$1`: List<*>,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: Function0<*>,
    @JvmField val `f$5`: Function0<*>,
    @JvmField val `f$6`: Function1<*, *>,
    @JvmField val `f$7`: Function1<*, *>,
    @JvmField val `f$8`: Function1<*, *>,
    @JvmField val `f$9`: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Fields go out in declaration order, followed by composer and changed.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return screensLambda116(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, composer, changed)
    }
}
