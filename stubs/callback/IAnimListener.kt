// Stand-in for YYEVA's callbacks (YYEVA, a native OpenGL video renderer, is not served by the reachable
// registries): playback events, and the source of each effect element's image or text.
package callback

import android.graphics.Bitmap
import com.yy.yyeva.mix.EvaSrc
import config.YYEvaAnimConfig
import resource.Src

interface IAnimListener {
    fun onFailed(errorType: Int, errorMsg: String?)
    fun onVideoComplete(userStop: Boolean)
    fun onVideoStart(isRestart: Boolean)
    fun onVideoRender(frameIndex: Int, config: YYEvaAnimConfig?)
    fun onVideoRestart()
    fun onVideoDestroy()
}

interface IFetchResource {
    fun fetchImage(resource: Src, result: ((Bitmap?, EvaSrc.FitType) -> Unit))
    fun fetchText(resource: Src, result: ((Src) -> Unit))
    fun releaseResource(resources: List<Src>)
}
