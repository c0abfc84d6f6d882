package com.zenratia.roth

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import org.json.JSONObject

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Картинки от ИИ: запрос к OpenAI-совместимому сервису (адрес и ключ — из
 * настроек Dart), PNG сохраняется в папку «ai», в Dart уходит путь.
 */
object AiImages {
    fun register(app: Application, messenger: BinaryMessenger) {
        MethodChannel(messenger, "roth/ai_images").setMethodCallHandler { call, result ->
            if (call.method != "generate") { result.notImplemented(); return@setMethodCallHandler }
            val url = call.argument<String>("url") ?: ""
            val key = call.argument<String>("key") ?: ""
            val prompt = call.argument<String>("prompt") ?: ""
            val size = call.argument<String>("size") ?: "1024x1024"
            val main = Handler(Looper.getMainLooper())
            // The network call runs on a worker thread; the answer is posted back to the main one.
            Thread {
                try {
                    val path = generate(app, url, key, prompt, size)
                    main.post { result.success(path) }
                } catch (e: Exception) {
                    main.post { result.error("ai", e.message ?: e.toString(), null) }
                }
            }.start()
        }
    }

    private fun generate(ctx: Context, url: String, key: String, prompt: String, size: String): String {
        val c = URL(url.trimEnd('/') + "/images/generations").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.connectTimeout = 15_000
        c.readTimeout = 120_000
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Authorization", "Bearer $key")
        val body = JSONObject().put("prompt", prompt).put("n", 1).put("size", size)
            .put("response_format", "b64_json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = c.responseCode
        val text = (if (code in 200..299) c.inputStream else c.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        if (code !in 200..299) {
            // The service's own message, when it sends one.
            val msg = try { JSONObject(text).getJSONObject("error").getString("message") } catch (e: Exception) { text }
            throw IOException(msg.ifBlank { "HTTP $code" })
        }
        val b64 = JSONObject(text).getJSONArray("data").getJSONObject(0).getString("b64_json")
        val dir = File(ctx.filesDir, "ai").apply { mkdirs() }
        val out = File.createTempFile("ai_", ".png", dir)
        out.writeBytes(Base64.decode(b64, Base64.DEFAULT))
        return out.absolutePath
    }
}
