// Stand-in for the Flutter engine's FlutterLoader (io.flutter.embedding.engine.loader), which is not
// served here. It loads nothing: it keeps the arguments the engine would start with.
package io.flutter.embedding.engine.loader;

import android.content.Context;
import io.flutter.embedding.engine.FlutterJNI;
import java.util.concurrent.ExecutorService;

public class FlutterLoader {
    public String[] initializationArgs;

    public FlutterLoader(FlutterJNI flutterJNI, ExecutorService executorService) {
    }

    /**
     * Does nothing in this stub, unlike Flutter, which loads the native engine library here.
     */
    public void startInitialization(Context applicationContext) {
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        initializationArgs = args;
    }

    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
