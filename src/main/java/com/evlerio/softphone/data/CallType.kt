/*
 * Fixed set of three call kinds, compared by identity rather than by strings.
 */
package com.evlerio.softphone.data

enum class CallType { INCOMING, OUTGOING, MISSED }
