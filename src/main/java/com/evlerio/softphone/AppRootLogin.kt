package com.evlerio.softphone

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// ── Login: signs in through the shared api and updates the UI state ──

internal suspend fun MainActivity.signInWith(
    email: String, password: String,
    busy: MutableState<Boolean>,
    signedIn: MutableState<Boolean>,
    refreshTick: MutableIntState,
    showLogin: MutableState<Boolean>,
    loginError: MutableState<String>
) {
    // Both outcomes clear busy; a failure with no message shows "Login failed".
    api.login(email, password)
        .onSuccess {
            busy.value = false
            signedIn.value = true
            refreshTick.intValue++          // bump the tick so dependent UI refreshes
            showLogin.value = false
            // Mic and push permissions are only requested after a successful sign-in.
            requestMicAndPush()
        }
        .onFailure { busy.value = false; loginError.value = it.message ?: "Login failed" }
}
