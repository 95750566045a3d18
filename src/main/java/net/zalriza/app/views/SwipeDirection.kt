package net.zalriza.app.views

/**
 * Which way EnhancedViewPager may be swiped: right moves on to the next page, left back to the
 * previous one.
 */
enum class SwipeDirection { all, left, right, none }
