/*
 * Three kinds, and CallEffectsCatalog checks a fixed count for each one.
 */
package ru.garsario.garsario.core.calls.effects

/**
 * Ordinals follow declaration order, so reordering entries changes ordinal and compareTo results.
 */
enum class CallEffectKind {
    Overlay,
    Warp,
    Style
}
