// Stand-in for YYEVA's scale types (YYEVA, a native OpenGL video renderer, is not served by the reachable
// registries). Public static fields, as the plug-in looks them up by reflection.
package scale

enum class ScaleType { FIT_XY, FIT_CENTER, CENTER_CROP }
