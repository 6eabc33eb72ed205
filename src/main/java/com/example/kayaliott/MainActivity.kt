package com.example.kayaliott

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.media3.ui.PlayerView
import com.example.kayaliott.util.DebugLogger

/**
 * MainActivity - routes remote control keys to the current player view.
 */
class MainActivity : ComponentActivity() {
    
    companion object {
        var currentPlayerView: PlayerView? = null
        var onMenuButtonPressed: (() -> Unit)? = null
    }
    
    /**
     * Only ACTION_UP is handled here. ACTION_DOWN and repeat events always fall through to super,
     * so the focused view still receives the down half of every key.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_UP) {
            when (event.keyCode) {
                // Back/Return to close controller
                KeyEvent.KEYCODE_BACK -> {
                    // The shared field is read into a local once, so the null check and the calls
                    // after it act on the same view.
                    val playerView = currentPlayerView
                    // When the controller is hidden, BACK falls through to super and gets the
                    // normal back behaviour.
                    if (playerView != null && playerView.isControllerFullyVisible) {
                        playerView.hideController()
                        Log.d("MainActivity", "Remote: Hiding controller (BACK)")
                        return true
                    }
                }
                
                // Left arrow / rewind - open controller if hidden
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    val playerView = currentPlayerView
                    // When the controller is already visible, the arrow key falls through to super
                    // so it can move focus or seek inside the controller.
                    if (playerView != null && !playerView.isControllerFullyVisible) {
                        playerView.showController()
                        Log.d("MainActivity", "Remote: Showing controller (LEFT)")
                        return true
                    }
                }
                
                // Right arrow / fast forward - open controller if hidden
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    val playerView = currentPlayerView
                    if (playerView != null && !playerView.isControllerFullyVisible) {
                        playerView.showController()
                        Log.d("MainActivity", "Remote: Showing controller (RIGHT)")
                        return true
                    }
                }
                
                // OK/Enter button - open controller if hidden
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    val playerView = currentPlayerView
                    if (playerView != null) {
                        if (!playerView.isControllerFullyVisible) {
                            // Controller hidden, show it
                            playerView.showController()
                            Log.d("MainActivity", "Remote: Showing controller (CENTER)")
                            return true
                        }
                        // Controller visible, let it handle the press
                    }
                }
                
                // Menu button
                KeyEvent.KEYCODE_MENU -> {
                    // MENU is consumed even when no callback is set, so the system never receives
                    // the key-up for it.
                    onMenuButtonPressed?.invoke()
                    Log.d("MainActivity", "Remote: Menu button pressed")
                    return true
                }
                
                // Play/Pause button
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    val playerView = currentPlayerView
                    if (playerView != null) {
                        // Play/pause shows the controller first and then toggles, so the user sees
                        // the new state.
                        if (!playerView.isControllerFullyVisible) {
                            playerView.showController()
                        }
                        // Toggle play/pause on the player
                        playerView.player?.let { player ->
                            if (player.isPlaying) {
                                player.pause()
                            } else {
                                player.play()
                            }
                            Log.d("MainActivity", "Remote: Play/Pause toggled")
                            // Returns true only when a player is attached. With no view or no
                            // player, the key falls through to super.
                            return true
                        }
                    }
                }
                
                // Play button
                KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    // PLAY and PAUSE are consumed even when no view or player is set, which makes
                    // them a silent no-op in that case.
                    currentPlayerView?.player?.play()
                    Log.d("MainActivity", "Remote: Play")
                    return true
                }
                
                // Pause button
                KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    currentPlayerView?.player?.pause()
                    Log.d("MainActivity", "Remote: Pause")
                    return true
                }
            }
        }
        // Every unhandled key, and every key that is not ACTION_UP, goes through normal dispatch.
        return super.dispatchKeyEvent(event)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Initialize debug logger
        DebugLogger.initialize(applicationContext)
        DebugLogger.log("App", "Kayali OTT v1.13.2 starting...")
        
        enableEdgeToEdge()
        setContent {
            App()
        }
    }
}
