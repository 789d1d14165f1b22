/*
 * Reads and writes each sign-in field straight through SharedPreferences, so every getter returns
 * the last stored value with no in-memory copy.
 */
package com.evlerio.softphone.data

import android.content.Context
import android.content.SharedPreferences

/** Locally persisted sign-in state: token, identity and email. */
class Session(context: Context) {
  private val prefs: SharedPreferences = context.getSharedPreferences("pbx", Context.MODE_PRIVATE)

  var token: String?
    get() = prefs.getString("token", null)
    set(v) = prefs.edit().putString("token", v).apply()

  var identity: String?
    get() = prefs.getString("identity", null)
    set(v) = prefs.edit().putString("identity", v).apply()

  var email: String?
    get() = prefs.getString("email", null)
    set(v) = prefs.edit().putString("email", v).apply()

  /**
   * An empty token counts as signed out, the same as null.
   */
  val isLoggedIn: Boolean get() = !token.isNullOrEmpty()

  fun clear() {
    prefs.edit().clear().apply()
  }
}
