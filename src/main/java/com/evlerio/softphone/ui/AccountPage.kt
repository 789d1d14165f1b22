/*
 * Fixed set of account pages; declaration order sets each ordinal.
 */
package com.evlerio.softphone.ui

enum class AccountPage {
    MAIN, NOTIFICATIONS, CALL_SETTINGS, ADMIN, ABOUT
}
