/*
 * Mutable holder for one notification, where -1 marks an unset userId or priority.
 */
package net.zalriza.app.models

import java.util.Date

data class Notification(   var userId:Int=-1,
                           var type: NotificationsType?=null,
                           var text:String="",
                           var priority:Int=-1,
                           var image:Int?=null,
                           var time: Date?= Date()){
    /**
     * Lower numbers are more urgent, so 0, 1 and the default -1 all count as urgent.
     */
    val isUrgent:Boolean
        get() = priority<=1

    override fun toString(): String {
        return "[$userId, $type, $text, $priority, $time]"
    }
}
