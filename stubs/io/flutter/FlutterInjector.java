// Stand-in for the Flutter engine's FlutterInjector (io.flutter), which is not served here. It keeps
// the loader and JNI factory that it is built with, for the engine (the host) to take. The executor
// that it is given is not kept: nothing here runs on it.
package io.flutter;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.loader.FlutterLoader;
import java.util.concurrent.ExecutorService;

public final class FlutterInjector {
    private static FlutterInjector instance;

    private final FlutterLoader flutterLoader;
    private final FlutterJNI.Factory flutterJniFactory;

    private FlutterInjector(FlutterLoader loader, FlutterJNI.Factory factory) {
        flutterLoader = loader;
        flutterJniFactory = factory;
    }

    public static synchronized void setInstance(FlutterInjector injector) {
        instance = injector;
    }

    public static synchronized FlutterInjector instance() {
        // Gives null until setInstance runs in this stub, unlike Flutter, which builds a default
        // injector on first read.
        return instance;
    }

    public FlutterLoader flutterLoader() {
        return flutterLoader;
    }

    public FlutterJNI.Factory getFlutterJNIFactory() {
        return flutterJniFactory;
    }

    public static final class Builder {
        private FlutterLoader flutterLoader;
        private FlutterJNI.Factory flutterJniFactory;

        public Builder setFlutterLoader(FlutterLoader loader) {
            flutterLoader = loader;
            return this;
        }

        public Builder setFlutterJNIFactory(FlutterJNI.Factory factory) {
            flutterJniFactory = factory;
            return this;
        }

        public Builder setExecutorService(ExecutorService executor) {
            // The executor is dropped in this stub, while Flutter keeps it.
            return this;
        }

        public FlutterInjector build() {
            return new FlutterInjector(flutterLoader, flutterJniFactory);
        }
    }
}
