package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer

/**
 * Holds eighteen values. f$11 to f$13 are all Function2 and f$7 and f$14 are both Function3, so
 * reordering them compiles silently.
 */
class ScreensKtExternalSyntheticLambda32(
    @JvmField val `f$0`: Boolean,
    @JvmField val `f$1`: List<*>,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: Function0<*>,
    @JvmField val `f$5`: Function0<*>,
    @JvmField val `f$6`: Function2<*, *, *>,
    @JvmField val `f$7`: Function3<*, *, *, *>,
    @JvmField val `f$8`: List<*>,
    @JvmField val `f$9`: List<*>,
    @JvmField val `f$10`: String,
    @JvmField val `f$11`: Function2<*, *, *>,
    @JvmField val `f$12`: Function2<*, *, *>,
    @JvmField val `f$13`: Function2<*, *, *>,
    @JvmField val `f$14`: Function3<*, *, *, *>,
    @JvmField val `f$15`: Function0<*>,
    @JvmField val `f$16`: Int,
    @JvmField val `f$17`: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Passes f$0 to f$17 in order; a new field must go in at the matching position in
     * screensLambda32 too.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return screensLambda32(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, composer, changed)
    }
}
