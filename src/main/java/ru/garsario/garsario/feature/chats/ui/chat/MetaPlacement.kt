package ru.garsario.garsario.feature.chats.ui.chat

/**
 * Where the timestamp + tick sit relative to the bubble's text block.
 *
 * [width] / [height] are the area the bubble must reserve.
 * [metaY] is the vertical position of the meta block.
 * [inline] is true when the meta rides on the text's final line;
 * false when it drops to its own row below the text.
 */
data class MetaPlacement(
    val width: Int,
    val height: Int,
    val metaY: Int,
    val inline: Boolean,
)
