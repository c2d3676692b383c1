/*
 * Maps each settings value from source to its heritage image URL, one emission per value.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.garsario.garsario.feature.settings.data.AppSettings

/**
 * Проекция [AppSettings.heritageImageUrl] из общих настроек ([source]).
 */
internal class SpecialHeritageImageFlow(private val source: Flow<AppSettings>) : Flow<String?> {
  override suspend fun collect(collector: FlowCollector<String?>) {
    // Equal consecutive URLs are emitted again, since nothing removes duplicates.
    source.collect { collector.emit(it.heritageImageUrl) }
  }
}
