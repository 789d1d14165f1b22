package com.evlerio.softphone.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.evlerio.softphone.voice.CallManager

/**
 * Animated content that shows the tablet call dock.
 */
internal fun HomeShellTabletDockContent(
  ui: CallManager.Ui,
  onHangup: () -> Unit,
  onToggleMute: () -> Unit,
  onToggleSpeaker: () -> Unit,
): @Composable AnimatedVisibilityScope.() -> Unit = {
  TabletCallDock(
    ui = ui,
    onHangup = onHangup,
    onToggleMute = onToggleMute,
    onToggleSpeaker = onToggleSpeaker,
  )
}
