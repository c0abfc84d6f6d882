// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity (the engine is native and
// not served): an Activity that takes its engine from provideFlutterEngine and shows a plain view.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View

import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {

    open fun provideFlutterEngine(context: Context): FlutterEngine? = null

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        provideFlutterEngine(this)?.let { configureFlutterEngine(it) }
        // The Dart UI would draw here.
        setContentView(View(this))
    }
}
