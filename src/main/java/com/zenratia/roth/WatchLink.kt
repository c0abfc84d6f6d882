/*
 * Talks to connected watches over the Wear OS Data Layer, sending text as messages and a file over
 * a channel. Both functions block on Tasks.await on a new thread and report through a callback,
 * which is invoked on that thread and not on the caller's.
 */
package com.zenratia.roth

import android.content.Context
import android.net.Uri

import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Wearable

import java.io.File

/** Связь с часами (Wear OS Data Layer): текст сообщением, файл — каналом. */
object WatchLink {
    /** Sends to every connected watch; done(true) only when every send succeeded. */
    fun send(ctx: Context, path: String, text: String, done: (Boolean) -> Unit) {
        // The work runs on a new thread because Tasks.await blocks.
        Thread {
            val ok = try {
                val nodes = Tasks.await(Wearable.getNodeClient(ctx).connectedNodes)
                val channels = Wearable.getChannelClient(ctx)
                for (n in nodes) {
                    // An empty text or path skips that kind of send, so either one can be sent
                    // alone.
                    if (text.isNotEmpty()) {
                        Tasks.await(Wearable.getMessageClient(ctx).sendMessage(n.id, "/roth/text", text.toByteArray()))
                    }
                    if (path.isNotEmpty()) {
                        // One channel is opened for each watch and closed once its file is sent.
                        val ch = Tasks.await(channels.openChannel(n.id, "/roth/file"))
                        Tasks.await(channels.sendFile(ch, Uri.fromFile(File(path))))
                        channels.close(ch)
                    }
                }
                // Succeeds only when at least one watch was connected; any failure ends the loop,
                // and the watches after it get nothing.
                nodes.isNotEmpty()
            } catch (e: Exception) {
                false
            }
            done(ok)
        }.start()
    }

    fun nodes(ctx: Context, done: (List<String>) -> Unit) {
        Thread {
            // A failure while listing gives an empty list instead of an error.
            done(try { Tasks.await(Wearable.getNodeClient(ctx).connectedNodes).map { it.id } } catch (e: Exception) { emptyList() })
        }.start()
    }
}
