/*
 * Hosts a YYEVA animation view inside Flutter as a platform view, with one method channel per view
 * id. A Dart "play" call stores tag-keyed image, text and text-style maps, then starts a local
 * video file. While the video plays, the library calls back through the fetch-resource hooks,
 * which look up each element's tag in those maps to supply replacement bitmaps, text and styling.
 * The animation listener sends start, completion and failure events back to Dart, using the path
 * stored for the current play. Stop, destroyPlayer and dispose tear the player down; stop and
 * destroyPlayer also clear the stored state.
 */
package flutter.yyeva

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.view.View

import callback.IAnimListener
import callback.IFetchResource

import com.yy.yyeva.mix.EvaSrc
import com.yy.yyeva.view.EvaAnimViewV3

import config.YYEvaAnimConfig

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.LinkedHashMap

import kotlin.math.roundToInt

import resource.Src

import scale.ScaleType

/**
 * 单个 YYEVA 播放 view，绑定独立 MethodChannel。
 */
class FlutterYyevaView(
    private val context: Context,
    binaryMessenger: BinaryMessenger,
    viewId: Int,
    params: Any?,
    private val activity: Activity?
) : PlatformView, MethodChannel.MethodCallHandler {

    /**
     * One parsed style per text tag; a null field means that attribute keeps the animation's own
     * value when applyTextStyle runs.
     */
    data class TextStyleConfig(
        val color: Int? = null,
        val fontSize: Int? = null,
        val fontFamily: String? = null,
        val textAlign: String? = null,
        val fontWeight: String? = null,
        val fontStyle: String? = null
    )

    private val animView = EvaAnimViewV3(context)
    /**
     * The view id in the name keeps calls for each view on its own handler, so the Dart side must
     * build the same name.
     */
    private val channel = MethodChannel(binaryMessenger, "flutter_yyeva_plugin_view_$viewId")
    /**
     * Set by play and included in start and completion events; cleared on completion, failure,
     * destroy, stop and destroyPlayer.
     */
    private var videoPath: String? = null
    /**
     * These maps are replaced as a whole on each play and read later by the fetch callbacks during
     * playback.
     */
    private var imageKeyMap: Map<String, String> = emptyMap()
    private var textKeyMap: Map<String, String> = emptyMap()
    private var textStyleMap: Map<String, TextStyleConfig> = emptyMap()

    override fun getView(): View = animView

    /**
     * The handler is registered and the scale type set before any play call can arrive.
     */
    init {
        channel.setMethodCallHandler(this)
        val displayMode = parseDisplayMode(params)
        applyScaleMode(displayMode)

        animView.setFetchResource(object : IFetchResource {
            override fun fetchImage(resource: Src, result: ((Bitmap?, EvaSrc.FitType) -> Unit)) {
                val tag = resource.tag
                // The bitmap falls back in order: loaded replacement, then the resource's own
                // bitmap, then a 1x1 blank, so result never gets null.
                val imagePath = if (tag.isNullOrEmpty()) null else imageKeyMap[tag]
                val bitmap = if (!imagePath.isNullOrEmpty()) {
                    // loadBitmap may open a network connection, which blocks whichever thread
                    // calls fetchImage for up to its timeouts.
                    loadBitmap(imagePath) ?: resource.srcBitmap ?: createEmptyBitmap()
                } else {
                    resource.srcBitmap ?: createEmptyBitmap()
                }
                result.invoke(bitmap, parseScaleType(resource.scaleType))
            }

            override fun fetchText(resource: Src, result: ((Src) -> Unit)) {
                val tag = resource.tag
                val textValue = if (tag.isNullOrEmpty()) null else textKeyMap[tag]
                // A missing or empty replacement keeps the animation's own text; styling is
                // applied either way.
                if (!textValue.isNullOrEmpty()) {
                    resource.text = textValue
                }
                applyTextStyle(resource, tag)
                result.invoke(resource)
            }

            // Nothing is cached here, so there is nothing to release.
            override fun releaseResource(resources: List<Src>) = Unit
        })

        animView.setAnimListener(object : IAnimListener {
            override fun onFailed(errorType: Int, errorMsg: String?) {
                channel.invokeMethod(
                    "onFailed",
                    mapOf("msg" to errorMsg)
                )
                videoPath = null
            }

            override fun onVideoComplete(userStop: Boolean) {
                // The path is sent before it is cleared, and this happens whether or not the user
                // stopped playback.
                channel.invokeMethod("onVideoComplete", mapOf("url" to videoPath))
                videoPath = null
            }

            override fun onVideoStart(isRestart: Boolean) {
                channel.invokeMethod("onVideoStart", mapOf("url" to videoPath))
            }

            override fun onVideoRender(frameIndex: Int, config: YYEvaAnimConfig?) {
            }

            override fun onVideoRestart() {
            }

            override fun onVideoDestroy() {
                videoPath = null
            }
        })
    }

    /**
     * The player is destroyed first, then the handler is detached so later Dart calls no longer
     * reach this view.
     */
    override fun dispose() {
        animView.destroy()
        channel.setMethodCallHandler(null)
    }

    private fun applyScaleMode(displayMode: String?) {
        // FIT_XY is the baseline; names are resolved by reflection so modes the library lacks fall
        // back. For example, "AspectFill" tries CENTER_CROP, then CENTER_FULL, then FIT_XY, and
        // null or unknown modes give FIT_XY.
        val scaleType = lookupScaleType("FIT_XY") ?: ScaleType.FIT_XY
        val resolvedScaleType = when (displayMode?.lowercase()) {
            "aspectfit" -> lookupScaleType("FIT_CENTER") ?: scaleType
            "aspectfill" -> lookupScaleType("CENTER_CROP") ?: lookupScaleType("CENTER_FULL") ?: scaleType
            "fill" -> scaleType
            else -> scaleType
        }
        animView.setScaleType(resolvedScaleType)
    }

    // 通过反射按名称查找缩放类型，不存在时返回 null
    private fun lookupScaleType(name: String): ScaleType? {
        // A missing field throws inside runCatching and becomes null; a field of another type also
        // yields null through the safe cast.
        return runCatching {
            val field = ScaleType::class.java.getField(name)
            field.get(null) as? ScaleType
        }.getOrNull()
    }

    /**
     * Matching ignores case and accepts both spellings, with or without an underscore; null or any
     * other value gives CENTER_FIT.
     */
    private fun parseScaleType(scaleType: String?): EvaSrc.FitType {
        return when (scaleType?.lowercase()) {
            "fit_xy", "fitxy" -> EvaSrc.FitType.FIT_XY
            "centerfull", "center_full" -> EvaSrc.FitType.CENTER_FULL
            else -> EvaSrc.FitType.CENTER_FIT
        }
    }

    /**
     * Non-map params, a missing key, or a blank value all mean no display mode.
     */
    private fun parseDisplayMode(params: Any?): String? {
        val map = params as? Map<*, *> ?: return null
        val displayMode = map["displayMode"]?.toString()?.trim()
        return if (displayMode.isNullOrEmpty()) null else displayMode
    }

    /**
     * Keys are trimmed but values are not; entries with null or empty parts are dropped. If " a"
     * and "a" both appear, they collapse to "a" and the later entry wins.
     */
    private fun parseKeyMap(raw: Any?): Map<String, String> {
        val map = raw as? Map<*, *> ?: return emptyMap()
        val result = LinkedHashMap<String, String>()
        for ((key, value) in map) {
            val k = key?.toString()?.trim() ?: continue
            val v = value?.toString() ?: continue
            if (k.isNotEmpty() && v.isNotEmpty()) {
                result[k] = v
            }
        }
        return result
    }

    /**
     * Entries whose value is not a map are skipped. An entry whose fields all fail to parse is
     * still stored, as an all-null style that changes nothing.
     */
    private fun parseTextStyleMap(raw: Any?): Map<String, TextStyleConfig> {
        val map = raw as? Map<*, *> ?: return emptyMap()
        val result = LinkedHashMap<String, TextStyleConfig>()
        for ((key, value) in map) {
            val k = key?.toString()?.trim() ?: continue
            if (k.isEmpty()) continue
            val vMap = value as? Map<*, *> ?: continue
            val style = TextStyleConfig(
                color = parseColor(vMap["color"]?.toString()),
                fontSize = parseFontSize(vMap["fontSize"]),
                fontFamily = vMap["fontFamily"]?.toString()?.trim()?.takeIf { it.isNotEmpty() },
                textAlign = parseTextAlign(vMap["textAlign"]?.toString()),
                fontWeight = vMap["fontWeight"]?.toString()?.trim()?.lowercase(),
                fontStyle = vMap["fontStyle"]?.toString()?.trim()?.lowercase()
            )
            result[k] = style
        }
        return result
    }

    private fun parseColor(raw: String?): Int? {
        val text = raw?.trim()
        if (text.isNullOrEmpty()) return null
        return try {
            // Adding "#" lets "FF0000" and "#FF0000" both parse; a malformed value throws and
            // becomes null.
            val finalColor = if (text.startsWith("#")) text else "#$text"
            android.graphics.Color.parseColor(finalColor)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Accepts numbers or numeric strings; zero, negatives and unparseable input give null.
     * Rounding maps 14.5 to 15.
     */
    private fun parseFontSize(raw: Any?): Int? {
        val size = when (raw) {
            is Number -> raw.toDouble()
            is String -> raw.toDoubleOrNull()
            else -> null
        } ?: return null
        if (size <= 0.0) return null
        return size.roundToInt()
    }

    /**
     * Only these three values pass; anything else leaves alignment unset.
     */
    private fun parseTextAlign(raw: String?): String? {
        val value = raw?.trim()?.lowercase()
        return when (value) {
            "left", "center", "right" -> value
            else -> null
        }
    }

    /**
     * Each attribute is applied only when present, so one style can override color alone.
     */
    private fun applyTextStyle(resource: Src, tag: String?) {
        if (tag.isNullOrEmpty()) return
        val style = textStyleMap[tag] ?: return
        style.color?.let { resource.setTextColor(it) }
        style.fontSize?.let { resource.setTextSize(it) }
        style.textAlign?.let { resource.setTextAlign(it) }
        createTypeface(style.fontFamily, style.fontWeight, style.fontStyle)?.let {
            resource.setTypeface(it)
        }
    }

    private fun createTypeface(
        fontFamily: String?,
        fontWeight: String?,
        fontStyle: String?
    ): Typeface? {
        // equals on a nullable string is false for null; only the literal "bold" counts as bold.
        val bold = fontWeight.equals("bold", ignoreCase = true)
        val italic = fontStyle.equals("italic", ignoreCase = true)
        val style = when {
            bold && italic -> Typeface.BOLD_ITALIC
            bold -> Typeface.BOLD
            italic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
        // Returns null when there is no family and the style is normal, so the resource keeps its
        // typeface.
        return when {
            !fontFamily.isNullOrEmpty() -> Typeface.create(fontFamily, style)
            style != Typeface.NORMAL -> Typeface.create(Typeface.DEFAULT, style)
            else -> null
        }
    }

    /**
     * The scheme decides how the image is read; any exception, or a decode failure, gives null so
     * fetchImage falls back.
     */
    private fun loadBitmap(imagePath: String): Bitmap? {
        return runCatching {
            when {
                imagePath.startsWith("http://", ignoreCase = true) ||
                    imagePath.startsWith("https://", ignoreCase = true) -> {
                    val url = URL(imagePath)
                    val connection = url.openConnection() as HttpURLConnection
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    connection.doInput = true
                    connection.connect()
                    connection.inputStream.use(BitmapFactory::decodeStream)
                }
                imagePath.startsWith("file://", ignoreCase = true) -> {
                    BitmapFactory.decodeFile(imagePath.removePrefix("file://"))
                }
                imagePath.startsWith("content://", ignoreCase = true) -> {
                    context.contentResolver.openInputStream(android.net.Uri.parse(imagePath))
                        ?.use(BitmapFactory::decodeStream)
                }
                else -> BitmapFactory.decodeFile(imagePath)
            }
        }.getOrNull()
    }

    private fun createEmptyBitmap(): Bitmap {
        // A new ARGB_8888 bitmap starts fully transparent, so this acts as an invisible
        // placeholder.
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "play" -> {
                val url = call.argument<String>("url")
                val isLoop = call.argument<Boolean>("isLoop")
                val isStayLastFrame = call.argument<Boolean>("isStayLastFrame")
                // The maps are replaced before the url check, so a play call without a url still
                // resets them and still reports success.
                imageKeyMap = parseKeyMap(call.argument<Any>("imageKeyMap"))
                textKeyMap = parseKeyMap(call.argument<Any>("textKeyMap"))
                textStyleMap = parseTextStyleMap(call.argument<Any>("textStyleMap"))
                if (url != null) {
                    videoPath = url
                    animView.setLoop(isLoop ?: false)
                    animView.setLastFrame(isStayLastFrame ?: false)
                    // The url is opened as a local file path; unlike image replacements, remote
                    // addresses are not downloaded.
                    animView.startPlay(File(url))
                }
                result.success(true)
            }

            "stop" -> {
                // stop and destroyPlayer do the same thing: the player is destroyed and all
                // per-play state is cleared.
                animView.destroy()
                videoPath = null
                imageKeyMap = emptyMap()
                textKeyMap = emptyMap()
                textStyleMap = emptyMap()
                result.success(true)
            }

            "pause" -> {
                animView.pause()
                result.success(true)
            }

            "resume" -> {
                animView.resume()
                result.success(true)
            }

            "destroyPlayer" -> {
                animView.destroy()
                videoPath = null
                imageKeyMap = emptyMap()
                textKeyMap = emptyMap()
                textStyleMap = emptyMap()
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }
}
