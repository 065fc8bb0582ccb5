/*
 * Formats an amount in US currency style with the given symbol and a fixed number of decimals,
 * e.g. 1234.5, 2, "$" gives "$1,234.50".
 */
package com.alrovo.animalitos.utils

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

object MoneyFormatter {
    fun format(value: Double, precision: Int, currencySymbol: String): String {
        val formatter = NumberFormat.getCurrencyInstance(Locale.US) as DecimalFormat
        val symbols = formatter.decimalFormatSymbols
        symbols.currencySymbol = currencySymbol
        // The symbols getter returns a copy, so the new symbol only applies once the copy is set
        // back.
        formatter.decimalFormatSymbols = symbols
        formatter.maximumFractionDigits = precision
        formatter.minimumFractionDigits = precision
        return formatter.format(value)
    }
}
