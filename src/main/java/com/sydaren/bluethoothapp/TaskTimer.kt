/*
 * Runs a callback on a java.util.Timer background thread, first at once and then every rate
 * milliseconds, until stop cancels it. Calling start while a timer is running schedules nothing
 * new.
 */
package com.sydaren.bluethoothapp

import java.util.Timer
import java.util.TimerTask

class TaskTimer{
    var temp_timer: Timer? = null
    var rate : Long = 50

    fun start(task:()->Unit, rate:Long = 50){
        this.rate = rate
        if (temp_timer == null) {
            temp_timer = Timer()
            temp_timer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    task()
                }
            }, 0, this.rate)
        }
    }

    fun stop(){
        temp_timer?.cancel()
        temp_timer =  null
    }
}
