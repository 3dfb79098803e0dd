package com.mitafen.privera.feature.infovolume

import com.mitafen.privera.core.infovolume.InfoMode

/** Theory-article id → the matching calculator mode. */
val INFO_VOLUME_ARTICLES = mapOf(
    "informatics.coding.alphabet" to InfoMode.TEXT,
    "informatics.coding.text-volume" to InfoMode.TEXT,
    "informatics.coding.image-volume" to InfoMode.IMAGE,
    "informatics.coding.sound-volume" to InfoMode.SOUND,
    "informatics.coding.transfer" to InfoMode.TRANSFER,
    "informatics.coding.passwords" to InfoMode.PASSWORDS,
)
