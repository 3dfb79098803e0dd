package com.mitafen.privera.core.appconfig

// Desktop JVM: fixed, there is no runtime platform switch.
val currentPlatform: AppPlatform = AppPlatform.Desktop
