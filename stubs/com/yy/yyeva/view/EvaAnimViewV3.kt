// Stand-in for YYEVA's EvaAnimViewV3 (YYEVA, a native OpenGL video renderer, is not served by the reachable
// registries). It renders nothing: startPlay reads the file as a JSON description of the effect's
// elements, {"effects":[{"tag","type":"img"|"txt","scaleType","src","text"}]} (src, the element's own
// bitmap, relative to the file), asks the IFetchResource for each and logs under "YYEVA" what it got.
package com.yy.yyeva.view

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import android.view.View
import callback.IAnimListener
import callback.IFetchResource
import java.io.File
import org.json.JSONObject
import resource.Src
import scale.ScaleType

class EvaAnimViewV3(context: Context) : View(context) {
    private var fetchResource: IFetchResource? = null
    private var listener: IAnimListener? = null
    private var loop = false
    private var elements = emptyList<Src>()

    fun setFetchResource(fetch: IFetchResource) { fetchResource = fetch }
    fun setAnimListener(listener: IAnimListener) { this.listener = listener }
    fun setScaleType(type: ScaleType) = log("scaleType $type")
    fun setLoop(loop: Boolean) { this.loop = loop; log("loop $loop") }
    fun setLastFrame(lastFrame: Boolean) = log("lastFrame $lastFrame")
    fun pause() = log("pause")
    fun resume() = log("resume")

    fun startPlay(file: File) {
        elements = try {
            val effects = JSONObject(file.readText()).getJSONArray("effects")
            (0 until effects.length()).map {
                val e = effects.getJSONObject(it)
                val own = e.optString("src").takeIf { s -> s.isNotEmpty() }
                    ?.let { s -> BitmapFactory.decodeFile(File(file.absoluteFile.parentFile, s).path) }
                Src(e.optString("tag"), e.optString("type"), e.optString("scaleType", null), own, e.optString("text", null))
            }
        } catch (e: Exception) {
            log("failed ${file.path}: $e")
            listener?.onFailed(1, "cannot play ${file.path}: ${e.message}")
            return
        }
        listener?.onVideoStart(false)
        for (src in elements) {
            if (src.type == "img") fetchResource?.fetchImage(src) { bitmap, fit ->
                log("image ${src.tag} " + (bitmap?.let {
                    "${it.width}x${it.height} pixel #%08X".format(it.getPixel(0, 0))
                } ?: "null") + " fit $fit")
            } else fetchResource?.fetchText(src) {
                log("text ${it.tag} '${it.text}' color ${it.color?.let { c -> "#%08X".format(c) }}" +
                    " size ${it.size} align ${it.align} typeface ${it.font?.let { f -> STYLES[f.style] }}")
            }
        }
        // Completion is reported synchronously, inside startPlay, right after the elements are
        // fetched; real YYEVA plays on its own thread and reports completion only after the last
        // frame.
        if (!loop) listener?.onVideoComplete(false)
    }

    fun destroy() {
        log("destroy")
        fetchResource?.releaseResource(elements)
        elements = emptyList()
        listener?.onVideoDestroy()
    }

    private fun log(msg: String) {
        Log.i("YYEVA", msg)
    }

    private companion object {
        val STYLES = arrayOf("NORMAL", "BOLD", "ITALIC", "BOLD_ITALIC")
    }
}
