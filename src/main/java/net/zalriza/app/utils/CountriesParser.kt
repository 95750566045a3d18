/*
 * Tidies country names that start with a space, either one name at a time or across a whole list.
 * Both functions pick out the runs of characters that are neither spaces nor dashes. They join the
 * runs with "-" if the input contains a dash, otherwise with a single space, and then drop the
 * trailing separator.
 */
package net.zalriza.app.utils

import java.util.regex.Pattern

object CountriesParser {

    /**
     * Only strings starting with a space are rebuilt from their words, the runs of characters
     * other than spaces and dashes, so letters such as "ô" and marks such as "'" or "." stay;
     * others come back unchanged. Empty input throws from first().
     */
    fun getCountryWithoutFirstGaps(country: String) : String {
        var result = country
        // For example, " Guinea - Bissau" gives the runs "Guinea" and "Bissau", which become
        // "Guinea-Bissau", and "  Costa  Rica" becomes "Costa Rica".
        val pattern = Pattern.compile("[^\\s-]+", Pattern.CASE_INSENSITIVE)

        if(country.first() == ' ') {
            var countryWithoutSpacesAndDash = ""
            val matcher = pattern.matcher(country)

            if(country.contains("-")) {
                while(matcher.find()) {
                    countryWithoutSpacesAndDash += matcher.group() + "-"
                }
            } else {
                while(matcher.find()) {
                    countryWithoutSpacesAndDash += matcher.group() + " "
                }
            }

            // Removes the separator that was appended after the last run.
            result = countryWithoutSpacesAndDash.substring(0, countryWithoutSpacesAndDash.length - 1)
        }

        return result
    }

    /**
     * A null list gives an empty result. Entries that do not start with a space are copied
     * unchanged, so every result keeps the index of its input.
     */
    fun getCountriesWithoutGaps(data: List<String>?):List<String> {
        val countriesWithoutGaps = mutableListOf<String>()
        val pattern = Pattern.compile("[^\\s-]+", Pattern.CASE_INSENSITIVE)

        data?.let { countriesList ->
            countriesList.forEachIndexed { index, s ->
                if(s.first() == ' ') {
                    val matcher = pattern.matcher(s)

                    // The index always equals the current size, so this appends an empty slot,
                    // which is then filled by concatenating the runs.
                    countriesWithoutGaps.add(index, "")

                    if(s.contains("-")) {
                        while(matcher.find()) {
                            countriesWithoutGaps[index] += matcher.group() + "-"
                        }
                    } else {
                        while(matcher.find()) {
                            countriesWithoutGaps[index] += matcher.group() + " "
                        }
                    }

                    countriesWithoutGaps[index] = countriesWithoutGaps[index].substring(0, countriesWithoutGaps[index].length - 1)
                } else {
                    countriesWithoutGaps.add(index, s)
                }
            }
        }

        return countriesWithoutGaps
    }
}
