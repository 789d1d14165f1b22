package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer
import com.evlerio.softphone.data.Presence

/**
 * Holds twenty-two values. Thirteen are Function0, so swapping two of them still compiles but
 * wires the wrong callback.
 */
class ScreensKtExternalSyntheticLambda118(
    @JvmField val `f$0`: Boolean,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: String,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: Presence,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: String,
    @JvmField val `f$7`: Function0<*>,
    @JvmField val `f$8`: Function0<*>,
    @JvmField val `f$9`: Function0<*>,
    @JvmField val `f$10`: Function0<*>,
    @JvmField val `f$11`: Function0<*>,
    @JvmField val `f$12`: Function0<*>,
    @JvmField val `f$13`: Function0<*>,
    @JvmField val `f$14`: Function1<*, *>,
    @JvmField val `f$15`: Function0<*>,
    @JvmField val `f$16`: Function0<*>,
    @JvmField val `f$17`: Function0<*>,
    @JvmField val `f$18`: Function0<*>,
    @JvmField val `f$19`: Function0<*>,
    @JvmField val `f$20`: Int,
    @JvmField val `f$21`: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Only position maps each field to a parameter of screensLambda118, so field order here and
     * there must change together.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return screensLambda118(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, composer, changed)
    }
}
