/*
 * Declares the support screen's state and intents: loading products, entering a receipt e-mail
 * with its validity flag, and buying a product by id with a dark flag.
 */
package com.mitafen.privera.feature.support.presentation

import com.mitafen.privera.core.support.SupportProduct

object SupportContract {

    /**
     * The defaults describe the initial screen: loading is true, the product list is empty and no
     * purchase is in progress.
     */
    data class State(
        val loading: Boolean = true,
        val products: List<SupportProduct> = emptyList(),
        val buying: Boolean = false,
        val thanked: Boolean = false,
        val failed: Boolean = false,
        /** An e-mail for the receipt has to be entered. */
        val needsEmail: Boolean = false,
        val email: String = "",
        val emailValid: Boolean = false,
        val waiting: Boolean = false,
    )

    sealed interface Intent {
        data object Load : Intent
        data class SetEmail(val value: String) : Intent
        data class Buy(val id: String, val dark: Boolean) : Intent
    }

    interface SideEffect
}
