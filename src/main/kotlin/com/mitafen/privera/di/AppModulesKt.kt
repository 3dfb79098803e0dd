/*
 * Gathers the Koin modules the app starts with into one list.
 */
package com.mitafen.privera.di

import org.koin.core.module.Module

fun appModules(): List<Module> = listOf(
    coreModule,
    presentationModule,
    platformModule,
)
