// Stand-in for the Flutter engine, which can't run here: no renderer and no Dart VM, only the
// executor whose messenger carries the channels' calls in memory.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
