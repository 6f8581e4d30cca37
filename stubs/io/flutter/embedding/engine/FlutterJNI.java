// Stand-in for the Flutter engine's FlutterJNI (io.flutter.embedding.engine), which is not served
// here. The engine is not rebuilt: running a bundle keeps the bundle path and the AssetManager that
// the engine would read the Dart assets from.
package io.flutter.embedding.engine;

import android.content.res.AssetManager;
import java.util.List;

public class FlutterJNI {
    public String bundlePath;
    public AssetManager assetManager;

    public void runBundleAndSnapshotFromLibrary(
            String bundlePath,
            String entrypointFunctionName,
            String pathToEntrypointFunction,
            AssetManager assetManager,
            List<String> entrypointArgs) {
        // Only stores the path and assets here, unlike Flutter, which starts the Dart entrypoint.
        this.bundlePath = bundlePath;
        this.assetManager = assetManager;
    }

    public static class Factory {
        public FlutterJNI provideFlutterJNI() {
            return new FlutterJNI();
        }
    }
}
