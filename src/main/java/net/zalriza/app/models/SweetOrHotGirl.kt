package net.zalriza.app.models

/**
 * One card of the "sweet or hot" stack: the lady and the photo shown on her card.
 */
class SweetOrHotGirl(val profile: BriefUser, val photoId: Int?)
