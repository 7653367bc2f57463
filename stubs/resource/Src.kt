// Stand-in for YYEVA's effect element (YYEVA, a native OpenGL video renderer, is not served by the
// reachable registries): an image or text slot of the effect, with the text's style.
package resource

import android.graphics.Bitmap
import android.graphics.Typeface

class Src(
    val tag: String?,
    val type: String,
    val scaleType: String?,
    val srcBitmap: Bitmap?,
    var text: String?
) {
    var color: Int? = null
    var size: Int? = null
    var align: String? = null
    var font: Typeface? = null

    fun setTextColor(color: Int) { this.color = color }
    fun setTextSize(size: Int) { this.size = size }
    fun setTextAlign(align: String) { this.align = align }
    fun setTypeface(typeface: Typeface) { font = typeface }
}
