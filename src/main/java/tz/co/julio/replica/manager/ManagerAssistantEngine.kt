/*
 * Builds assistant text for a business manager from local data: conversation summaries, fixed
 * replies, listing text, workflow drafts and appended drafts. Each function works only on its
 * arguments, so there is no shared state and no required call order. Invalid input for a listing
 * or an appended draft raises an IllegalArgumentException through require.
 */
package tz.co.julio.replica.manager

object ManagerAssistantEngine {
    fun summary(messages: List<LocalBusinessMessage>): List<String> {
        // Blank messages are dropped after taking the last 40, so fewer than 40 may be counted.
        val clean = messages.takeLast(40).filter { it.body.isNotBlank() }
        if (clean.isEmpty()) return listOf("No readable messages in the loaded conversation.")
        // Sides must equal "buyer" or "staff" exactly; if a side is missing, listOfNotNull simply
        // omits its line.
        val buyer = clean.lastOrNull { it.side == "buyer" }
        val staff = clean.lastOrNull { it.side == "staff" }
        return listOfNotNull(
            "${clean.size} loaded messages reviewed on this phone.",
            buyer?.body?.take(350)?.let { "Latest customer message: “$it”" },
            staff?.body?.take(350)?.let { "Latest team message: “$it”" },
            "Review the conversation before replying. Payment, stock and promises are not inferred."
        )
    }

    /**
     * Any language code other than "sw" gets the English reply.
     */
    fun reply(language: String): String =
        if (language == "sw") "Asante kwa kuwasiliana nasi. Naangalia maelezo ya ombi lako na nitakujibu baada ya kuyathibitisha."
        else "Thank you for getting in touch. I’m checking the details of your request and will reply once I’ve confirmed them."

    fun listing(title: String, category: String, details: String): String {
        require(title.isNotBlank()) { "Enter a listing title first." }
        return listOfNotNull(
            title.trim().take(160),
            category.trim().take(80).takeIf { it.isNotBlank() }?.let { "Category: $it" },
            details.trim().take(3000).takeIf { it.isNotBlank() },
        ).joinToString("\n\n")
    }

    fun workflow(text: String, products: List<Pair<String, String>>): LocalWorkflowDraft {
        val normalized = text.lowercase()
        // This is a substring test, so "quotes" in the text also selects "quotation".
        val intent = if (listOf("quote", "quotation", "nukuu", "makadirio").any { it in normalized }) "quotation" else "note"
        val words = mapOf("one" to 1, "two" to 2, "three" to 3, "four" to 4, "five" to 5, "moja" to 1, "mbili" to 2, "tatu" to 3, "nne" to 4, "tano" to 5)
        // A written number takes precedence over a spelled-out English or Swahili one
        val quantity = Regex("\\b[0-9]{1,4}\\b").find(normalized)?.value?.toIntOrNull()
            ?: Regex("[\\p{L}]+").findAll(normalized).map { it.value }.firstNotNullOfOrNull { words[it] }
        // If two products match, for example "rice" and "rice flour" in "rice flour", singleOrNull
        // gives no product.
        val match = products.filter { (_, name) -> name.length >= 3 && normalized.contains(name.lowercase()) }.singleOrNull()
        // A written "5000" is found first and then rejected by the range check, so the quantity is
        // null and no spelled-out word is used.
        return LocalWorkflowDraft(intent, quantity?.takeIf { it in 1..1000 }, match?.first, match?.second)
    }

    fun appendDraft(existing: String, suggestion: String): String {
        require(suggestion.isNotBlank())
        val combined = if (existing.isBlank()) suggestion else "$existing\n$suggestion"
        // The limit applies to the joined text, including the added newline.
        require(combined.length <= 6000) { "The combined draft is too long. Shorten it first." }
        return combined
    }
}
