// Stand-in for YYEVA's EvaSrc (YYEVA, a native OpenGL video renderer, is not served by the reachable
// registries): only the fit types an image replacement is drawn with.
package com.yy.yyeva.mix

class EvaSrc {
    enum class FitType { FIT_XY, CENTER_FULL, CENTER_FIT }
}
