/*
 * One service with its price, both optional text as received.
 */
package net.zalriza.app.models

data class ServicePrice(val description: String?, val price: String?)
