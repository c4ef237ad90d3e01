// Stand-in for the federation server SDK's handler register; not the real SDK. The host dispatches /ext/<path> to the handler registered for <path>.
package org.sourceid.websso.servlet.adapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HandlerRegistry {

    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();

    private HandlerRegistry() { }

    public static void registerHandler(String path, Handler handler) { HANDLERS.put(path, handler); }

    public static Handler getHandler(String path) { return HANDLERS.get(path); }
}
