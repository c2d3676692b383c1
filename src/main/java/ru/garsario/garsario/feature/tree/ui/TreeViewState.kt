package ru.garsario.garsario.feature.tree.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import ru.garsario.garsario.feature.tree.family.TreeTransform
import ru.garsario.garsario.feature.tree.family.TreeViewportMath

/**
 * Состояние pan/zoom: scale/tx/ty и [centered] сохраняются через [Saver].
 * [centered] — сдвинул ли вид сам пользователь; до того вид центрируется на «я».
 */
@Stable
internal class TreeViewState(
    scale: Double = 1.0,
    tx: Double = 0.0,
    ty: Double = 0.0,
    centeredAtStart: Boolean = false,
) {
    /**
     * Текущая трансформация. Меняется только через [set].
     *
     * [displayScale] — отдельное settled-поле для UI, обновляется через [set]
     * с помощью [TreeViewportMath.settledScale].
     */
    var transform: TreeTransform by mutableStateOf(TreeTransform(scale, tx, ty))
        private set

    /** true, когда пользователь сам сдвинул или масштабировал вид. */
    var centered: Boolean by mutableStateOf(centeredAtStart)

    /**
     * Settled-scale для UI. Обновляется только через [set] на основе [transform] scale
     * (`TreeViewportMath.settledScale`).
     */
    var displayScale: Double by mutableDoubleStateOf(scale)
        private set

    /** Апплай новой трансформации: value пишется сразу, settled-scale пересчитывается. */
    fun set(t: TreeTransform) {
        transform = t
        // displayScale is fed its own previous value, so it is the running settled scale. That is
        // why both setters are private and set() is the only writer.
        displayScale = TreeViewportMath.settledScale(displayScale, t.scale)
    }

    /**
     * The restore indexes must match the save order: scale, tx, ty, centered. displayScale is not
     * saved, so after restore it starts equal to the saved scale.
     */
    companion object {
        /** Сохраняет scale, tx, ty и centered списком. */
        val Saver: Saver<TreeViewState, Any> = listSaver(
            save = { listOf(it.transform.scale, it.transform.tx, it.transform.ty, it.centered) },
            restore = { TreeViewState(it[0] as Double, it[1] as Double, it[2] as Double, it[3] as Boolean) },
        )
    }
}
