/*
 * Sealed class whose constructor stores only settings, not name or coordinator.
 */
package com.Renrivo.android.slitte.ar

sealed class Nodes(name: String, coordinator: Coordinator, private val settings: Settings)
