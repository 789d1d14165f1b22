/*
 * Fetches mobile admin data through api and hands its Result to done.
 */
package com.evlerio.softphone

import com.evlerio.softphone.data.MobileAdmin

internal suspend fun MainActivity.loadMobileAdmin(done: (Result<MobileAdmin>) -> Unit) {
  done(api.mobileAdmin())
}
