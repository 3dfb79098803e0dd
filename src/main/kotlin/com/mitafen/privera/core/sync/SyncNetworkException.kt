package com.mitafen.privera.core.sync

/** Network-side failure of a sync. */
class SyncNetworkException(message: String) : Exception(message)
