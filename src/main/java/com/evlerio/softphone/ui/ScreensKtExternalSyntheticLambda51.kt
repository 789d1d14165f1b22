package com.evlerio.softphone.ui

import androidx.compose.runtime.Composer
import com.evlerio.softphone.data.MobileWorkspace

/**
 * Holds thirty values. f$11 to f$17 span Function1 to Function6, so their arities pin their slots,
 * but the Function0 runs f$5 to f$10 and f$22 to f$26 have no such check.
 */
class ScreensKtExternalSyntheticLambda51(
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
    @JvmField val `f$11`: Function1<*, *>,
    @JvmField val `f$12`: Function1<*, *>,
    @JvmField val `f$13`: Function2<*, *, *>,
    @JvmField val `f$14`: Function3<*, *, *, *>,
    @JvmField val `f$15`: Function4<*, *, *, *, *>,
    @JvmField val `f$16`: Function5<*, *, *, *, *, *>,
    @JvmField val `f$17`: Function6<*, *, *, *, *, *, *>,
    @JvmField val `f$18`: Boolean,
    @JvmField val `f$19`: Function1<*, *>,
    @JvmField val `f$20`: Boolean,
    @JvmField val `f$21`: String,
    @JvmField val `f$22`: Function0<*>,
    @JvmField val `f$23`: Function0<*>,
    @JvmField val `f$24`: Function0<*>,
    @JvmField val `f$25`: Function0<*>,
    @JvmField val `f$26`: Function0<*>,
    @JvmField val `f$27`: Int,
    @JvmField val `f$28`: Int,
    @JvmField val `f$29`: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * f$27 to f$29 are Ints placed just before composer and changed, so inserting another Int
     * field shifts these positional arguments.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return screensLambda51(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, `f$25`, `f$26`, `f$27`, `f$28`, `f$29`, composer, changed)
    }
}
