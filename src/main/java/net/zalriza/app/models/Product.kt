/*
 * pricePerUnit is the price in hundredths per unit, rounded, so 4.99 for 10 gives 50.
 */
package net.zalriza.app.models

data class Product(val productId: String, val amount: Int, val price: Double) {
    val pricePerUnit:Long
        get() = Math.round(100*price/amount)
}
