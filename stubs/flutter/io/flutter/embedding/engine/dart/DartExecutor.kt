// Stand-in for Flutter's DartExecutor: no Dart VM runs here; whoever plays Dart (the start or a
// test) talks to the channels through binaryMessenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor(val binaryMessenger: BinaryMessenger) {

    fun executeDartEntrypoint(entrypoint: DartEntrypoint) {}

    class DartEntrypoint(val dartEntrypointFunctionName: String) {
        companion object {
            @JvmStatic fun createDefault() = DartEntrypoint("main")
        }
    }
}
