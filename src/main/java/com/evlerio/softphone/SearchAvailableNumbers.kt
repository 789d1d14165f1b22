/*
 * Searches api for numbers available in areaCode and hands the Result to done.
 */
package com.evlerio.softphone

import com.evlerio.softphone.data.AvailableNumber

internal suspend fun MainActivity.searchAvailableNumbers(
  areaCode: String,
  done: (Result<List<AvailableNumber>>) -> Unit,
) {
  done(api.searchAvailableNumbers(areaCode))
}
