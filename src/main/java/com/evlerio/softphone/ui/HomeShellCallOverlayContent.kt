package com.evlerio.softphone.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.evlerio.softphone.voice.CallManager

/**
 * Animated content that shows the call overlay.
 */
internal fun HomeShellCallOverlayContent(
  ui: CallManager.Ui,
  onHangup: () -> Unit,
  onToggleMute: () -> Unit,
  onToggleSpeaker: () -> Unit,
): @Composable AnimatedVisibilityScope.() -> Unit = {
  CallOverlay(
    ui = ui,
    onHangup = onHangup,
    onToggleMute = onToggleMute,
    onToggleSpeaker = onToggleSpeaker,
  )
}
