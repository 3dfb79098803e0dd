/*
 * Holds the root composable content of the app. It injects two sync services through Koin, wraps
 * everything in the theme and a surface, and stacks an optional banner above the navigation host.
 * The banner's presence follows DatabaseStorage.isEphemeral as state, so a change in that value
 * adds or removes it on recomposition.
 */
package com.mitafen.privera

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.navigation.compose.rememberNavController
import com.mitafen.privera.components.EphemeralStorageBanner
import com.mitafen.privera.components.PriveraTheme
import com.mitafen.privera.core.db.DatabaseStorage
import com.mitafen.privera.core.reminders.ReviewSync
import com.mitafen.privera.core.sync.ProgressSync
import com.mitafen.privera.navigation.AppNavHost
import org.koin.compose.koinInject

internal val `lambda-424293433`: @Composable () -> Unit = @Composable {
	// Each time the app comes to the foreground, trigger review and progress sync
	val reviewSync: ReviewSync = koinInject()
	val progressSync: ProgressSync = koinInject()
	// The effect runs again on every ON_START event, asking reviewSync first and then telling
	// progressSync about the foreground.
	LifecycleEventEffect(Lifecycle.Event.ON_START) {
		reviewSync.request()
		progressSync.onForeground()
	}
	PriveraTheme {
		Surface {
			val ephemeral by DatabaseStorage.isEphemeral
				.collectAsState()
			Column(
				modifier = Modifier.fillMaxSize(),
				verticalArrangement = Arrangement.Top,
				horizontalAlignment = Alignment.Start,
			) {
				if (ephemeral) {
					EphemeralStorageBanner()
				}
				// The weight of 1f gives this box all the height left below the banner, so
				// navigation fills the column whether or not the banner shows.
				Box(
					modifier = Modifier.weight(1f),
					contentAlignment = Alignment.TopStart,
				) {
					AppNavHost(rememberNavController())
				}
			}
		}
	}
}
