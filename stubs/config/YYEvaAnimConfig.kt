// Stand-in for YYEVA's per-frame animation config (YYEVA, a native OpenGL video renderer, is not served by
// the reachable registries); nothing reads it.
package config

class YYEvaAnimConfig
