package com.zenratia.roth

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

/**
 * Drops a destroyed engine from FlutterEngineCache under both ids that buildEngine put it under,
 * so that the next MainActivity builds a fresh one.
 */
class EngineLifecycleListener(
    private val engine: FlutterEngine,
    private val app: RothApplication
) : FlutterEngine.EngineLifecycleListener {

    override fun onEngineWillDestroy() {
        val cache = FlutterEngineCache.getInstance()
        for (id in listOf(RothApplication.ENGINE_ID, "audio_service_engine")) {
            // Only where the cache still holds this engine, not a newer one.
            if (cache.get(id) === engine) cache.remove(id)
        }
    }
}
