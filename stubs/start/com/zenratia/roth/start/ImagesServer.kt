// Stand-in for an OpenAI-compatible images service (which can't be had here): answers
// POST /v1/images/generations on loopback with one base64 PNG drawn from the prompt: a
// stripe for each character of it, in colours from its code. Run it with the README command.
package com.zenratia.roth.start

import com.sun.net.httpserver.HttpServer

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.Base64

import javax.imageio.ImageIO

object ImagesServer {
    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/v1/images/generations") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val auth = ex.requestHeaders.getFirst("Authorization") ?: ""
            val prompt = Regex("\"prompt\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(body)?.groupValues?.get(1) ?: ""
            val (code, answer) = when {
                !auth.startsWith("Bearer ") || auth.length <= 7 -> 401 to """{"error":{"message":"no API key"}}"""
                prompt.isEmpty() -> 400 to """{"error":{"message":"empty prompt"}}"""
                else -> 200 to """{"data":[{"b64_json":"${Base64.getEncoder().encodeToString(png(prompt))}"}]}"""
            }
            val bytes = answer.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        return server
    }

    fun png(prompt: String): ByteArray {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 64) {
            val ch = prompt[y * prompt.length / 64].code
            val rgb = (ch * 2654435761L).toInt() and 0xFFFFFF
            for (x in 0 until 64) img.setRGB(x, y, rgb)
        }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    @JvmStatic fun main(args: Array<String>) {
        val port = args.firstOrNull()?.toInt() ?: 8765
        start(port)
        println("images stand-in on http://127.0.0.1:$port/v1")
    }
}
