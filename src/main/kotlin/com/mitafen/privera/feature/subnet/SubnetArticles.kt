/*
 * Maps an article key to the subnet mode that opens for it.
 */
package com.mitafen.privera.feature.subnet

import com.mitafen.privera.core.subnet.SubnetMode

val SUBNET_ARTICLES: Map<String, SubnetMode> = mapOf(
    "informatics.networks.mask" to SubnetMode.MASK,
)
