/*
 * Read-only profile of the owner, with public profile fields followed by owner-only fields such as
 * email, coins and notification settings.
 */
package net.zalriza.app.models

/**
 * The last six parameters have no defaults, so callers that skip any of the defaulted ones before
 * them must pass these by name.
 */
open class OwnMaleProfile(val id:Int,
                          val firstName:String,
                          val birthday:String,
                          val country: String?,
                          val city: String?,
                          val profilePhoto:Int?,
                          val isOnline: Boolean,
                          val isChating: Boolean,
                          val isStreaming: Boolean,
                          val isFavorite: Boolean=false,
                          val occupation:String?=null,
                          val character:String?=null,
                          val photos:Array<Int?>?= null,

                          //data of owner
                          val lastName:String,
                          val email:String,
                          val coins:Int,
                          val isFacebookConnected:Boolean,
                          val emailNotification:Boolean,
                          val pushNotification:Boolean
)
