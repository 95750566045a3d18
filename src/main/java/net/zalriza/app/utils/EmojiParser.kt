/*
 * Converts chat text between colon-delimited keys such as ":AA-1:" and emoji characters, in both
 * directions. Both functions choose one of two key-to-code-point maps by Android API level, so
 * text encoded and decoded on the same device uses the same table. Four keys are special-cased to
 * multi-code-point sequences built once in this object's fields. The reverse function must match
 * those sequences before it matches single code points. Maps are walked in declaration order,
 * which decides which key wins when a code point repeats.
 */
package net.zalriza.app.utils

import android.os.Build

/**
 *Satic call for parsing emojies in chat
 */
object EmojiParser {

    /**
     * Emoi map
     */
    var emojis: Map<String, Int> = mapOf(
        ":AA-1:" to 0x1F642,
        ":AA-3:" to 0x1F603,
        ":AA-5:" to 0x1F606,
        ":AA-6:" to 0x1F605,
        ":AA-7:" to 0x1F602,
        ":AA-8:" to 0x1F923,
        ":AA-9:" to 0x263A,
        ":AA-10:" to 0x1F60A,
        ":AA-11:" to 0x1F607,
        ":AA-12:" to 0x1F642,
        ":AA-13:" to 0x1F643,
        ":AA-14:" to 0x1F609,
        ":AA-15:" to 0x1F60C,
        ":AA-16:" to 0x1F60D,
        ":AA-17:" to 0x1F618,
        ":AA-18:" to 0x1F617,
        ":AA-21:" to 0x1F60B,
        ":AA-22:" to 0x1F61C,
        ":AA-24:" to 0x1F61B,
        ":AA-26:" to 0x1F917,
        ":AA-28:" to 0x1F60E,
        ":AA-30:" to 0x1F920,
        ":AA-31:" to 0x1F60F,
        ":AA-34:" to 0x1F614,
        ":AA-36:" to 0x1F615,
        ":AA-42:" to 0x1F629,
        ":AA-43:" to 0x1F624,
        ":AA-44:" to 0x1F620,
        ":AA-45:" to 0x1F621,
        ":AA-47:" to 0x1F610,
        ":AA-53:" to 0x1F632,
        ":AA-56:" to 0x1F631,
        ":AA-60:" to 0x1F625,
        ":AA-61:" to 0x1F924,
        ":AA-62:" to 0x1F62D,
        ":AA-65:" to 0x1F634,
        ":AA-66:" to 0x1F644,
        ":AA-67:" to 0x1F914,
        ":AA-68:" to 0x1F925,
        ":AA-69:" to 0x1F62C,
        ":AA-70:" to 0x1F910,
        ":AA-72:" to 0x1F927,
        ":AA-74:" to 0x1F912,
        ":AA-75:" to 0x1F915,
        ":AA-80:" to 0x1F4A9,
        ":AA-81:" to 0x1F47B,
        ":AA-87:" to 0x1F383,
        ":AA-88:" to 0x1F63A,
        ":AA-91:" to 0x1F63B,
        ":AA-92:" to 0x1F63C,
        ":AA-93:" to 0x1F63D,
        ":AA-99:" to 0x1F44F,
        ":AA-101:" to 0x1F91D,
        ":AA-102:" to 0x1F44D,
        ":AA-109:" to 0x270C,
        ":AA-128:" to 0x1F48D,
        ":AA-129:" to 0x1F484,
        ":AA-130:" to 0x1F48B,
        ":AA-131:" to 0x1F444,
        ":AA-137:" to 0x1F440,
        ":AA-143:" to 0x1F467,
        ":AA-145:" to 0x1F469,
        ":AA-146:" to 0x2640,
        ":AA-147:" to 0x2642,
        ":AA-154:" to 0x1F46E,
        ":AA-177:" to 0x1F469,  //complied value F09F91A9 E2808D F09F92BC
        ":AA-178:" to 0x1F468,
        ":AA-197:" to 0x1F470,
        ":AA-224:" to 0x1F483,
        ":AA-226:" to 0x1F46F,
        ":AA-235:" to 0x1F491,  //code for binay end: 55357, 56465

        ":bb-1:" to 0x1F436,
        ":bb-3:" to 0x1F42D,
        ":bb-5:" to 0x1F430,
        ":bb-6:" to 0x1F98A,
        ":bb-8:" to 0x1F43C,
        ":bb-10:" to 0x1F42F,
        ":bb-20:" to 0x1F412
    )


    /**
     * Emoi map for lolipop
     */
    var emojisForLolipop: Map<String, Int> = mapOf(
        ":AA-1:" to 0x1F603,
        ":AA-3:" to 0x1F603,
        ":AA-5:" to 0x1F606,
        ":AA-6:" to 0x1F605,
        ":AA-7:" to 0x1F602,
        ":AA-8:" to 0x1F602,
        ":AA-9:" to 0x263A,
        ":AA-10:" to 0x1F60A,
        ":AA-11:" to 0x1F607,
        ":AA-12:" to 0x1F603,
        ":AA-13:" to 0x1F606,
        ":AA-14:" to 0x1F609,
        ":AA-15:" to 0x1F60C,
        ":AA-16:" to 0x1F60D,
        ":AA-17:" to 0x1F618,
        ":AA-18:" to 0x1F617,
        ":AA-21:" to 0x1F60B,
        ":AA-22:" to 0x1F61C,
        ":AA-24:" to 0x1F61B,
        ":AA-26:" to 0x1F64B,
        ":AA-28:" to 0x1F60E,
        ":AA-30:" to 0x1F46E,
        ":AA-31:" to 0x1F60F,
        ":AA-34:" to 0x1F614,
        ":AA-36:" to 0x1F615,
        ":AA-42:" to 0x1F625,
        ":AA-43:" to 0x1F624,
        ":AA-44:" to 0x1F620,
        ":AA-45:" to 0x1F621,
        ":AA-47:" to 0x1F610,
        ":AA-53:" to 0x1F632,
        ":AA-56:" to 0x1F631,
        ":AA-60:" to 0x1F625,
        ":AA-61:" to 0x1F61D,
        ":AA-62:" to 0x1F62D,
        ":AA-65:" to 0x1F634,
        ":AA-66:" to 0x1F613,
        ":AA-67:" to 0x1F61F,
        ":AA-68:" to 0x1F615,
        ":AA-69:" to 0x1F62C,
        ":AA-70:" to 0x1F62F,
        ":AA-72:" to 0x1F637,
        ":AA-74:" to 0x1F637,
        ":AA-75:" to 0x1F637,
        ":AA-80:" to 0x1F4A9,
        ":AA-81:" to 0x1F47B,
        ":AA-87:" to 0x1F383,
        ":AA-88:" to 0x1F63A,
        ":AA-91:" to 0x1F63B,
        ":AA-92:" to 0x1F63C,
        ":AA-93:" to 0x1F63D,
        ":AA-99:" to 0x1F44F,
        ":AA-101:" to 0x1F44C,
        ":AA-102:" to 0x1F44D,
        ":AA-109:" to 0x270C,
        ":AA-128:" to 0x1F48D,
        ":AA-129:" to 0x1F484,
        ":AA-130:" to 0x1F48B,
        ":AA-131:" to 0x1F444,
        ":AA-137:" to 0x1F440,
        ":AA-143:" to 0x1F467,
        ":AA-145:" to 0x1F469,
        ":AA-146:" to 0x2640,
        ":AA-147:" to 0x2642,
        ":AA-154:" to 0x1F46E,
        ":AA-177:" to 0x1F469,
        ":AA-178:" to 0x1F468,
        ":AA-197:" to 0x1F470,
        ":AA-224:" to 0x1F483,
        ":AA-226:" to 0x1F46F,
        ":AA-235:" to 0x1F491,

        ":bb-1:" to 0x1F436,
        ":bb-3:" to 0x1F42D,
        ":bb-5:" to 0x1F430,
        ":bb-6:" to 0x1F63A,
        ":bb-8:" to 0x1F43C,
        ":bb-10:" to 0x1F42F,
        ":bb-20:" to 0x1F412

    )


    /**
     * Each sequence is built by concatenating several code points, so it is longer than the single
     * code point the map holds for the same key. These fields take precedence over the map entries
     * for :AA-146:, :AA-147:, :AA-177: and :AA-178: in both directions.
     */
    val aa177_VALUE = String(Character.toChars(0x1F469)) + String(Character.toChars(0x200D)) + String(Character.toChars(0x1F4BC))
    val aa178_VALUE = String(Character.toChars(0x1F468)) + String(Character.toChars(0x200D)) + String(Character.toChars(0x1F4BC))
    val aa146_VALUE = String(Character.toChars(0x1F471)) + String(Character.toChars(0x200D)) + String(Character.toChars(0x2640)) + String(Character.toChars(0xFE0F))
    val aa147_VALUE = String(Character.toChars(0x1F471)) + String(Character.toChars(0x200D)) + String(Character.toChars(0x2642)) + String(Character.toChars(0xFE0F))


    /**
     * Replacing emoj key with unicode
     */
    fun replaceKeyWithUnicode(message: String?): String {
        // A null message yields an empty string rather than failing.
        var string = message ?: ""
        // The older map is used at or below API level 21 (LOLLIPOP), and the other map is used on
        // every later version.
        val emojisMap: Map<String, Int> =
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    emojisForLolipop
                } else {
                    emojis
                }

        // Keys end in a colon, so ":AA-1:" cannot match inside ":AA-10:". Inserted emoji contain
        // no colon, so a later key never matches text produced by an earlier replacement. Matching
        // is case-sensitive, so ":aa-1:" is left as is.
        for ((key, value) in emojisMap) {
            // The four composite keys ignore their map value and insert the prebuilt sequences
            // instead.
            when (key) {
                ":AA-146:" -> string = string.replace(key, aa146_VALUE, false)
                ":AA-147:" -> string = string.replace(key, aa147_VALUE, false)
                ":AA-177:" -> string = string.replace(key, aa177_VALUE, false)
                ":AA-178:" -> string = string.replace(key, aa178_VALUE, false)
                else -> string = string.replace(key, String(Character.toChars(value)), false)
            }
        }


        // Text that contains no known key comes back unchanged.
        return string
    }

    /**
     * Replacing emoji unicode key with iteractive key
     */
    fun replaceUnicodeWithKey(message: String?): String {
        var string = message ?: ""
        // The map must be the one used when the text was encoded, because some keys map to
        // different code points in the two tables. For example, :AA-26: maps to 0x1F917 in one
        // table and 0x1F64B in the other.
        val emojisMap: Map<String, Int> =
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    emojisForLolipop
                } else {
                    emojis
                }
        // Composite sequences are turned back into keys first. If the loop below ran first, it
        // would replace their leading code point, for example 0x1F469 in aa177_VALUE, with a key,
        // and the whole sequence would no longer match.
        string = string.replace(aa177_VALUE, ":AA-177:")
        string = string.replace(aa178_VALUE, ":AA-178:")
        string = string.replace(aa146_VALUE, ":AA-146:")
        string = string.replace(aa147_VALUE, ":AA-147:")
        for ((key, value) in emojisMap) {
            // Several keys share a code point, and mapOf keeps declaration order, so the first key
            // wins. With the newer map, :AA-12: encodes to 0x1F642 and decodes as :AA-1:. A bare
            // 0x1F469 decodes as :AA-145:, never :AA-177:. With the older map, :AA-74: and :AA-75:
            // both decode as :AA-72:.
            string = string.replace(String(Character.toChars(value)), key, false)
        }
        // Any emoji not found in the chosen map stays in the result as a character.
        return string
    }
}
