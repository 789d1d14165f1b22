package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer
import com.evlerio.softphone.data.MobileWorkspace

/**
 * Nine Function0 fields in a row, f$5 to f$13; only position ties each one to its parameter in
 * screensLambda40.
 */
class ScreensKtExternalSyntheticLambda40(
    @JvmField val `f$0`: Boolean,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: MobileWorkspace,
    @JvmField val `f$3`: Boolean,
    @JvmField val `f$4`: String,
    @JvmField val `f$5`: Function0<*>,
    @JvmField val `f$6`: Function0<*>,
    @JvmField val `f$7`: Function0<*>,
    @JvmField val `f$8`: Function0<*>,
    @JvmField val `f$9`: Function0<*>,
    @JvmField val `f$10`: Function0<*>,
    @JvmField val `f$11`: Function0<*>,
    @JvmField val `f$12`: Function0<*>,
    @JvmField val `f$13`: Function0<*>,
    @JvmField val `f$14`: Function1<*, *>,
    @JvmField val `f$15`: Int,
    @JvmField val `f$16`: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Passes seventeen fields, then composer and changed, and returns the result of
     * screensLambda40 as Any?.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return screensLambda40(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, composer, changed)
    }
}
