/*
 * Names the input fields; each Reject carries one of them.
 */
package com.mitafen.privera.core.infovolume

enum class InfoField { COUNT, WIDTH, HEIGHT, RATE, DEPTH, POWER, TIME, CHANNELS, SPEED, LENGTH, EXTRA, VOLUME }
