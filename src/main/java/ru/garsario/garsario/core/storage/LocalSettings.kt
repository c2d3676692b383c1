package ru.garsario.garsario.core.storage

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File
import okio.Path.Companion.toOkioPath
import ru.garsario.garsario.core.platform.AppDirs

/**
 * One lazy shared instance, because DataStore forbids two active instances over the same file.
 */
internal val xionSettings: DataStore<Preferences> by lazy {
    PreferenceDataStoreFactory.createWithPath(
        produceFile = { File(AppDirs.filesDir, "xion_settings.preferences_pb").toOkioPath() }
    )
}
