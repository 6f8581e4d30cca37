// Stand-in for the Flutter engine's BinaryMessenger (io.flutter.plugin.common), which is not served
// here. It carries no messages: it keeps, by channel name, the handler that each channel sets, so
// that a host playing the engine's part can call it.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    public final Map<String, Object> handlers = new ConcurrentHashMap<>();

    void setHandler(String channel, Object handler) {
        // Only stores handlers here, unlike Flutter's messenger, which routes incoming messages to
        // them.
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }
}
