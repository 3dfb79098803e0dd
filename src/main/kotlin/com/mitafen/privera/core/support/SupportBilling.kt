package com.mitafen.privera.core.support

/**
 * A platform billing session. The buyer's email goes on [buy] per call, not on
 * the session.
 */
interface SupportBilling {
    val supported: Boolean
    /** Available tip products with their prices. Empty when there's no store. */
    suspend fun products(): List<SupportProduct>
    /** Whether [buy] needs the buyer's email. */
    val needsEmail: Boolean get() = false
    /**
     * Defaults to false; None keeps it.
     */
    val remoteSwitch: Boolean get() = false
    /**
     * Launch the native purchase sheet. [dark] picks the platform sheet's theme.
     * [email] is required when [needsEmail].
     */
    suspend fun buy(
        id: String,
        dark: Boolean,
        email: String? = null,
    ): SupportResult
    /**
     * Defaults to null, so sessions that don't override it report nothing.
     */
    suspend fun pending(): SupportResult? = null

    /**
     * Fallback with no store: products stay empty and every buy fails.
     */
    object None : SupportBilling {
        override val supported = false
        override suspend fun products(): List<SupportProduct> = emptyList()
        override suspend fun buy(
            id: String,
            dark: Boolean,
            email: String?,
        ) = SupportResult.Failed
    }
}
