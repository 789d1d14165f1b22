package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer
import com.evlerio.softphone.data.MobileWorkspace
import com.evlerio.softphone.voice.CallManager

/**
 * Carries a CallManager.Ui reference as f$4 alongside twelve callbacks. The reference stays the
 * one captured even if a newer one exists.
 */
class ScreensKtExternalSyntheticLambda84(
    @JvmField val `f$0`: Boolean,
    @JvmField val `f$1`: MobileWorkspace,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: CallManager.Ui,
    @JvmField val `f$5`: Function0<*>,
    @JvmField val `f$6`: Function0<*>,
    @JvmField val `f$7`: Function1<*, *>,
    @JvmField val `f$8`: Function0<*>,
    @JvmField val `f$9`: Function0<*>,
    @JvmField val `f$10`: Function0<*>,
    @JvmField val `f$11`: Function0<*>,
    @JvmField val `f$12`: Function1<*, *>,
    @JvmField val `f$13`: Int,
    @JvmField val `f$14`: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Forwarding is positional: f$7 and f$12 are both Function1, so their order must follow the
     * parameters of screensLambda84.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return screensLambda84(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, composer, changed)
    }
}
