package com.mitafen.privera.core.db

import com.mitafen.privera.core.sync.SyncSnapshot

/** Итог merge: объединённый снимок и флаг изменения. */
class MergeResult(val merged: SyncSnapshot, val changed: Boolean)
