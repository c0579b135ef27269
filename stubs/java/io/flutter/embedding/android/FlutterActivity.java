/*
 * Stand-in for the Flutter engine (io.flutter), a host program not served here: a plain
 * replacement of the members the app calls. FlutterActivity creates an engine in onCreate and hands
 * it to configureFlutterEngine; no Dart code runs, the start and the tests play the Dart side
 * through DartExecutor.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
