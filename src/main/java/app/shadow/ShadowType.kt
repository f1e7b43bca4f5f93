package app.shadow

/** Which edges of a rounded row get the shadow and rounded corners. */
enum class ShadowType { ALL, TOP, MIDDLE, BOTTOM }
