package com.zenratia.roth

import android.content.Context

// Declaration only until issue 12 (WatchLink) is done.
object WatchLink {
    fun send(ctx: Context, path: String, text: String, done: (Boolean) -> Unit): Unit = TODO("issue 12: WatchLink")
    fun nodes(ctx: Context, done: (List<String>) -> Unit): Unit = TODO("issue 12: WatchLink")
}
