package app.bottomdialog

import ru.NorneNo.EssentukiShawerma.R
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Prices are kept to kopecks and shown without trailing zeros, with the currency from R.string.price_format. */
object PriceFormatter {
    /**
     * US symbols keep a point separator in every locale; 12.50 shows as 12.5 and 12.00 as 12.
     */
    private val numberFormat = DecimalFormat("0.##", DecimalFormatSymbols(Locale.US))

    /**
     * To kopecks: 199.999 times 100 is 19999.9, which rounds to 20000, giving 200.0.
     */
    fun roundPrice(value: Double): Double = Math.round(value * 100) / 100.0

    fun formatPrice(value: Double): String =
        ResourceUtils.getString(R.string.price_format).format(numberFormat.format(roundPrice(value)))

    fun Double.toPrice(): Double = roundPrice(this)

    fun Double.formatPercent(): String = numberFormat.format(this)
}
