package com.mitafen.privera.core.sync

/** Состояние синхронизации. */
enum class SyncStatus { Off, Idle, Running, Offline, NeedsUpdate, BadKey, CopyDeleted }
