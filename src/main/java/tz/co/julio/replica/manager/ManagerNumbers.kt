/*
 * Reads and writes amounts for the manager screens. minor parses a money string into hundredths as
 * a Long. managerWhole parses a signed whole number. money formats hundredths back into text that
 * minor accepts. Bad or overflowing input makes both parsers throw IllegalArgumentException with a
 * message for the user.
 */
package tz.co.julio.replica.manager

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

fun minor(value: String): Long {
    // A leading TZS or TSh in any case is stripped, and non-breaking spaces become spaces, so "TSh
    // 10 000" becomes "10 000".
    var text = Regex("^(?i:TZS|TSh)\\s*").replace(
        value.trim().replace('\u00a0', ' '),
        "",
    )
    // Space groups must be exact: "10 000.50" becomes "10000.50", while "10 00" is rejected.
    if (text.contains(' ')) {
        require(Regex("""[0-9]{1,3}( [0-9]{3})+([.,][0-9]{1,2})?""").matches(text)) {
            "Use an amount such as 10,000 or 10,000.50."
        }
        text = text.replace(" ", "")
    }
    // The shapes are tried in order: comma thousands ("10,000.50" to "10000.50"), a decimal comma
    // ("12,5" to "12.5"), then plain digits; a minus sign matches none of them.
    val normalized = when {
        Regex("""[0-9]{1,3}(,[0-9]{3})+(\.[0-9]{1,2})?""").matches(text) -> text.replace(",", "")
        Regex("""[0-9]+,[0-9]{1,2}""").matches(text) -> text.replace(',', '.')
        Regex("""[0-9]+(\.[0-9]{1,2})?""").matches(text) -> text
        else -> throw IllegalArgumentException(
            "Use a non-negative amount such as 10,000 or 10,000.50 (up to two decimal places).",
        )
    }
    return try {
        // "12.5" gives 1250; a value beyond Long range makes longValueExact throw, which is
        // reported as too large.
        BigDecimal(normalized).movePointRight(2).longValueExact()
    } catch (_: ArithmeticException) {
        throw IllegalArgumentException("This amount is too large.")
    }
}

fun managerWhole(value: String): Long {
    val text = value.trim().replace('\u00a0', ' ')
    // An optional minus comes first, then plain digits or correct comma or space groups; mixing
    // commas and spaces fails.
    require(Regex("""-?([0-9]+|[0-9]{1,3}(,[0-9]{3})+|[0-9]{1,3}( [0-9]{3})+)""").matches(text)) {
        "Enter a whole number, for example 1,000."
    }
    return text.replace(",", "").replace(" ", "").toLongOrNull() ?: throw IllegalArgumentException("This number is too large.")
}

/**
 * Formats hundredths the way minor reads them back: 1000050 gives "10,000.50" and 1000000 gives
 * "10,000".
 */
fun money(value: Long): String =
    DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US)).format(BigDecimal.valueOf(value, 2)).removeSuffix(".00")

/** The same as money(value), as the settings screen calls it. */
@JvmName("moneyOf") fun Long.money(): String = money(this)
