package ru.garsario.garsario.core.calls.engine

import java.util.LinkedHashSet

/**
 * Реестр мониторов слабой сети по нескольким одновременным звонкам. Из всех
 * зарегистрированных мониторов собирается общий аудио-шаг (минимальный среди
 * адаптирующихся) и признак плохой связи (пока хоть у одного связь плохая).
 */
class WeakNetHub {
    private val live = LinkedHashSet<WeakNetMonitor>()

    /** Текущий глобальный шаг и «плохо ли» (пересобираются из всех мониторов). */
    var sdpStep = AUDIO_START_STEP; private set
    var poorLink = false; private set

    /** ptime по актуальному глобальному шагу. */
    val sdpPtime: Int get() = AUDIO_STEPS[sdpStep].ptime

    fun add(m: WeakNetMonitor) { live.add(m) }
    fun remove(m: WeakNetMonitor) { live.remove(m) }

    /** Пересобрать глобальный шаг и признак плохой связи из всех мониторов. */
    fun sync() {
        // Starts at the highest step so any adapting monitor can lower it; e.g. adapting monitors
        // at steps 1 and 3 give step 1, ptime 40.
        var minStep = AUDIO_STEPS.lastIndex
        var any = false
        var poor = false
        for (m in live) {
            if (m.adapt) { any = true; if (m.step < minStep) minStep = m.step }
            if (m.poorLink) poor = true
        }
        // With no adapting monitor the step falls back to the start step, not the last index.
        sdpStep = if (any) minStep else AUDIO_START_STEP
        poorLink = poor
    }
}
