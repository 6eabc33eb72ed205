/*
 * Binds one episode to a selection callback as a no-argument action, such as a click handler.
 */
package com.example.kayaliott.ui.components

import com.example.kayaliott.models.GeoEpisode

internal class EpisodeSelectAction(
    private val onEpisodeSelected: (GeoEpisode) -> Unit,
    private val episode: GeoEpisode
) : () -> Unit {
  override fun invoke() {
    onEpisodeSelected(episode)
  }
}
