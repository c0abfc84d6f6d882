// Stand-in for the Wear OS Data Layer (play-services-wearable), a client of Google Play services,
// a host program that can't run here. No watch is connected until one is added to Watches (the
// start's !watch line): a connected stand-in watch gets each message and file sent to it.
package com.google.android.gms.wearable

import android.content.Context
import android.net.Uri

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.io.File
import java.io.IOException

/** The stand-in watches now connected, by node id: each receives (path, bytes). */
object Watches {
    val connected = LinkedHashMap<String, (String, ByteArray) -> Unit>()

    internal fun <T> deliver(nodeId: String, path: String, bytes: ByteArray, value: T): Task<T> {
        val watch = connected[nodeId] ?: return Tasks.forException(IOException("node $nodeId is not connected"))
        watch(path, bytes)
        return Tasks.forResult(value)
    }
}

interface Node {
    val id: String
}

class NodeClient internal constructor() {
    val connectedNodes: Task<List<Node>>
        get() = Tasks.forResult(Watches.connected.keys.map { n ->
            object : Node { override val id = n }
        })
}

class MessageClient internal constructor() {
    private var next = 1

    fun sendMessage(nodeId: String, path: String, data: ByteArray?): Task<Int> =
        Watches.deliver(nodeId, path, data ?: ByteArray(0), next++)
}

class ChannelClient internal constructor() {
    class Channel internal constructor(val nodeId: String, val path: String)

    fun openChannel(nodeId: String, path: String): Task<Channel> =
        if (nodeId in Watches.connected) Tasks.forResult(Channel(nodeId, path))
        else Tasks.forException(IOException("node $nodeId is not connected"))

    fun sendFile(channel: Channel, uri: Uri): Task<Void?> =
        Watches.deliver(channel.nodeId, channel.path, File(uri.path!!).readBytes(), null)

    fun close(channel: Channel): Task<Void?> = Tasks.forResult(null)
}

object Wearable {
    @JvmStatic fun getNodeClient(context: Context) = NodeClient()

    @JvmStatic fun getMessageClient(context: Context) = MessageClient()

    @JvmStatic fun getChannelClient(context: Context) = ChannelClient()
}
