/*
 * Holds one number string with its locality and region, both of which may be null.
 */
package com.evlerio.softphone.data

data class AvailableNumber(val e164: String, val locality: String?, val region: String?)
