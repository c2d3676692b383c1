/*
 * Suspend callback that reports each account id to appStartup's runtime uploads through
 * accountChanged, one call per invocation.
 */
package ru.garsario.garsario.app

internal class UploadsAccountChanged(
    private val appStartup: AppStartup,
) : suspend (String?) -> Unit {
    /**
     * Passes null through unchanged; this layer neither filters nor deduplicates values.
     */
    override suspend operator fun invoke(value: String?) {
        appStartup.runtimeUploads.accountChanged(value)
    }
}
