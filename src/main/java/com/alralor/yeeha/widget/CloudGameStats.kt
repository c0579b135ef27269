/*
 * Parses stream statistics from a JSON string once, at construction, and exposes them read-only; a
 * missing key yields 0.
 */
package com.alralor.yeeha.widget

import org.json.JSONObject

class CloudGameStats(json: String) {

    private var rtt: Int = 0
    private var fps:Int = 0
    private var packetLost = 0
    private var bitrate = 0

    init{
        val obj = JSONObject(json)
        rtt = obj.optInt("rtt")
        fps = obj.optInt("fps")
        packetLost = obj.optInt("packetLost")
        // Divides by 1000 and truncates, so 2500700 gives 2500; a missing key gives NaN, which
        // toInt maps to 0.
        bitrate = (obj.optDouble("bitrate")/1000).toInt()
    }



    fun getBitrate():Int{
        return bitrate
    }

    fun getFps():Int{
        return fps
    }

    fun getPacketLost():Int{
        return packetLost
    }

    fun getRtt():Int{
        return rtt
    }
}
