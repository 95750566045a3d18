/*
 * Holds a full profile with every BriefUser field plus isChating, appearance, background, habits
 * and an array of nullable photo ids. Unlike BriefUser, it does not implement Parcelable.
 */
package net.zalriza.app.models

class FemaleProfile(val id: Int, val firstName: String, val birthday: String, val country: String?, val city: String?,
                    val profilePhoto: Int?,
                    val isOnline: Boolean, val isChating: Boolean, val isStreaming: Boolean, val isFavorite: Boolean,
                    val occupation: String, val character: String, val photos: Array<Int?>, val height: Double?,
                    val weight: Double?, val hairColor: String?, val eyeColor: String?,
                    val education: String?, val maritalStatus: String?, val english: String?,
                    val otherLanguages: String?, val children: String?, val drinking: String?,
                    val smoking: String?, val interests: String?, val lookingFor: String?)
