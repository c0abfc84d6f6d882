// Stand-in for Flutter's FlutterEngine and FlutterEngineCache (the engine is native and not
// served): it holds the Dart executor with its messenger, the renderer and the platform views.
package io.flutter.embedding.engine

import android.content.Context

import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewsController

/**
 * Engines hold an executor, renderer and view controller and are cached by id; destroy here only
 * tells the listeners, whereas Flutter's also releases the native engine.
 */
class FlutterEngine(val context: Context) {

    interface EngineLifecycleListener {
        fun onEngineWillDestroy()
    }

    private val dartExecutor = DartExecutor(BinaryMessenger())
    private val renderer = FlutterRenderer()
    private val platformViewsController = PlatformViewsController()
    private val listeners = ArrayList<EngineLifecycleListener>()

    fun addEngineLifecycleListener(listener: EngineLifecycleListener) { listeners.add(listener) }

    fun getDartExecutor(): DartExecutor = dartExecutor

    fun getRenderer(): FlutterRenderer = renderer

    fun getPlatformViewsController(): PlatformViewsController = platformViewsController

    fun destroy() {
        for (l in listeners.toList()) l.onEngineWillDestroy()
    }
}

class FlutterEngineCache private constructor() {
    private val engines = HashMap<String, FlutterEngine>()

    fun get(id: String): FlutterEngine? = engines[id]

    fun put(id: String, engine: FlutterEngine?) {
        if (engine == null) engines.remove(id) else engines[id] = engine
    }

    fun remove(id: String) { engines.remove(id) }

    companion object {
        private val instance = FlutterEngineCache()

        @JvmStatic fun getInstance(): FlutterEngineCache = instance
    }
}
