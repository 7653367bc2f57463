/*
 * Runs the plug-in from a JSON script of channel calls and prints what comes back. Host attaches
 * FlutterYyevaPlugin to a local messenger and registry, then creates view 0 through the registered
 * factory. YyevaExample reads the script, sends each call through Host and prints the reply. After
 * each reply it prints, then clears, the platform-to-Dart messages that Host collected in toDart.
 */
package flutter.yyeva

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewRegistry
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** The host's part: the plug-in attached to the stand-in engine and view 0 created through its factory. */
class Host(params: Any?) {
    /**
     * Each entry is "method args" for one invokeMethod the view made toward Dart; entries pile up
     * until the caller clears them.
     */
    val toDart = ArrayList<String>()
    private val messenger = BinaryMessenger()
    private val registry = PlatformViewRegistry()
    /**
     * Robolectric builds and starts a real Activity, so the plug-in gets both a context and an
     * activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The order matters: the factory reads the plug-in's activity when create runs, so the
     * activity must be attached first, and the listener must be set before the view exists so
     * messages sent during construction are caught.
     */
    private val view = FlutterYyevaPlugin().run {
        onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger, registry))
        onAttachedToActivity(ActivityPluginBinding(activity))
        messenger.dartListener = { _, method, args -> toDart += "$method $args" }
        // getValue throws if no factory was registered under this view type.
        registry.factories.getValue("flutter_yyeva_plugin_view").create(activity, 0, params)
    }

    /** Sends [method] as Dart would; `dispose` is Flutter removing the view. */
    fun call(method: String, args: Any? = null): Any? {
        // dispose does not travel over the channel; it calls the PlatformView directly and always
        // yields null.
        if (method == "dispose") return view.dispose().let { null }
        // The messenger runs the handler inline, so answer is set before the return; a handler
        // that replied later would leave it null.
        var answer: Any? = null
        messenger.send("flutter_yyeva_plugin_view_0", MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { answer = "notImplemented" }
        })
        return answer
    }
}

/** JSON objects as Flutter's codec hands them: Maps and Lists. */
fun plain(v: Any?): Any? = when (v) {
    is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
    is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
    // Turns a JSON null into a Kotlin null, so {"url":null} becomes mapOf("url" to null).
    JSONObject.NULL -> null
    else -> v
}

/** mvn -q test -Dtest=YyevaExample -Dcalls=FILE */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class YyevaExample {
    @Test
    fun run() {
        // The file must be an object with a "calls" array; "params" may be absent, in which case
        // opt yields null and the view gets no creation arguments.
        val input = JSONObject(File(System.getProperty("calls") ?: "example/calls.json").readText())
        // Sends log lines, including the YYEVA tag, to stdout so they appear between the printed
        // replies.
        ShadowLog.stream = System.out
        val host = Host(plain(input.opt("params")))
        val calls = input.getJSONArray("calls")
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            val method = call.getString("method")
            // A call without "args" sends null arguments.
            println("$method -> ${host.call(method, plain(call.opt("args")))}")
            host.toDart.forEach { println("  to Dart: $it") }
            host.toDart.clear()
        }
    }
}
