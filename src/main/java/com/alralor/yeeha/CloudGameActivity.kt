package com.alralor.yeeha

import android.app.Activity

// The cloud game screen, started by start_cloud_game
class CloudGameActivity : Activity()
