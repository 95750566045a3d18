/*
 * Fragment tags. Unlike the other constant classes these are plain val, not const, so they are
 * read through the companion object at runtime.
 */
package net.zalriza.app.consts

class Tags {
    companion object {
        val DATE_PICKER = "DATE_PICKER"
        val REPORT_DIALOG = "REPORT_DIALOG"
    }
}
