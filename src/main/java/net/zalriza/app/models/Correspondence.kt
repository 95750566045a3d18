/*
 * Pairs a correspondence id with its unread and total counts and a BriefUser profile.
 */
package net.zalriza.app.models

class Correspondence(val id: Int,
                         val unread: Int,
                         val total: Int,
                         val profile: BriefUser)
