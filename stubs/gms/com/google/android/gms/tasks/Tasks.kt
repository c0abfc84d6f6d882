// Stand-in for Google Play services' Task (play-services-tasks), whose real work needs the Play
// services host program: here every Task is done when it is returned.
package com.google.android.gms.tasks

import java.util.concurrent.ExecutionException

class Task<T> internal constructor(private val value: T?, val exception: Exception?) {
    val isSuccessful get() = exception == null

    @Suppress("UNCHECKED_CAST")
    val result: T get() = if (exception == null) value as T else throw RuntimeException(exception)
}

object Tasks {
    @JvmStatic fun <T> forResult(value: T): Task<T> = Task(value, null)

    @JvmStatic fun <T> forException(e: Exception): Task<T> = Task(null, e)

    @JvmStatic fun <T> await(task: Task<T>): T = if (task.isSuccessful) task.result else throw ExecutionException(task.exception)
}
