/*
 * Lists the input modes with their titles.
 */
package com.mitafen.privera.core.subnet

/**
 * Each mode also gives labels for its two inputs and a sample pair of values for them.
 */
enum class SubnetMode(val title: String, val first: String, val second: String, val example: Pair<String, String>) {
    MASK("Адрес и маска", "IP-адрес", "Маска", "111.81.208.27" to "255.255.240.0"),
    NETWORK("Узел и сеть", "Адрес узла", "Адрес сети", "118.75.212.35" to "118.75.208.0"),
    HOSTS("Два узла", "Первый узел", "Второй узел", "98.14.97.200" to "98.14.103.17"),
}
