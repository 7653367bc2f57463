/*
 * Registers one factory under flutter_yyeva_plugin_view that builds a FlutterYyevaView for each
 * view id with the engine's messenger. The view receives whichever activity is attached at the
 * moment it is created. The activity is tracked through the ActivityAware callbacks and set back
 * to null on detach.
 */
package flutter.yyeva

import android.app.Activity
import android.content.Context

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * 插件入口：注册 flutter_yyeva_plugin_view 类型的 view 工厂。
 */
class FlutterYyevaPlugin : FlutterPlugin, ActivityAware {

    /**
     * The factory reads this at creation time, so views created before onAttachedToActivity or
     * after a detach receive null.
     */
    private var activity: Activity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val messenger = binding.binaryMessenger
        binding.platformViewRegistry.registerViewFactory(
            "flutter_yyeva_plugin_view",
            object : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
                override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
                    FlutterYyevaView(context, messenger, viewId, args, activity)
            }
        )
    }

    /**
     * Nothing is released here; the factory stays in the registry.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) = Unit

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * A configuration change reuses the ordinary attach and detach, so the activity is null
     * between the two calls.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
        onAttachedToActivity(binding)

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onDetachedFromActivity() {
        activity = null
    }
}
