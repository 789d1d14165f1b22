/*
 * Asks the server which numbers can be had in one area code and parses each entry of the reply's
 * "numbers" array. The blocking call runs on the IO dispatcher, and an HTTP or parsing failure
 * comes back as a failed Result.
 */
package com.evlerio.softphone.data

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Searches the available numbers in an area code. */
suspend fun ApiClient.searchAvailableNumbers(areaCode: String): Result<List<AvailableNumber>> = withContext(Dispatchers.IO) {
    runCatching {
        // Encoding keeps characters such as spaces or ampersands in the area code from breaking
        // the query string.
        val encoded = URLEncoder.encode(areaCode, "UTF-8")
        val req = authorizedBuilder("/api/v1/mobile/admin/numbers/search?area_code=$encoded").get().build()
        http.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error(errorFrom(raw, "Number search failed (${resp.code})"))
            val arr = JSONObject(raw).getJSONArray("numbers")
            (0 until arr.length()).map { parseAvailableNumber(arr.getJSONObject(it)) }
        }
    }
}
