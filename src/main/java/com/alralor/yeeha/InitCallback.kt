package com.alralor.yeeha

import android.util.Log
import com.pelnevia.baselib.ResultCallback

// Logs the outcome of the player SDK initialisation
class InitCallback : ResultCallback<Void> {
    override fun onSuccess(result: Void?) {
        Log.i("YeehaApplication", "XYPlayer Init success")
    }

    override fun onError(code: Int, message: String?) {
        Log.e("YeehaApplication", "XYPlayer Init error")
    }
}
