/*
 * Holds a draft intent, with an optional quantity and product.
 */
package tz.co.julio.replica.manager

data class LocalWorkflowDraft(
    val intent: String,
    val quantity: Int?,
    val productId: String?,
    val productTitle: String?,
)
