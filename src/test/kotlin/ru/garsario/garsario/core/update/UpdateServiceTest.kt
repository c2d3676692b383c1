/*
 * Checks UpdateService.checkAndPrompt against a fake UpdateApi that returns a version code,
 * download URL and platform. A newer Windows build becomes an offer in state and an equal one is
 * up to date. A build for another platform counts as a failure.
 */
package ru.garsario.garsario.core.update

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient

class UpdateServiceTest {
    /**
     * The platform argument is ignored, so the reply's platform field alone says whether the build
     * is for Windows.
     */
    private fun service(code: Int, url: String, os: String) = UpdateService(
        object : UpdateApi {
            override suspend fun version(platform: String): JsonObject = buildJsonObject {
                put("versionCode", code); put("url", url); put("platform", os)
            }
        },
        OkHttpClient(),
        CoroutineScope(Dispatchers.Unconfined),
    )

    @Test
    fun `only a newer Windows build is offered`() = runTest {
        val newer = service(282, "https://app-host.example/XION-282.msi", "windows")
        assertEquals(UpdateCheckResult.Offered, newer.checkAndPrompt())
        assertTrue(newer.state.value.available)
        assertEquals(282, (newer.state.value.prompt as UpdatePrompt.Offer).info.versionCode)

        // 282 is offered and 281 is not, so the running build's version code is 281.
        val same = service(281, "https://app-host.example/XION-281.msi", "windows")
        assertEquals(UpdateCheckResult.UpToDate, same.checkAndPrompt())
        assertNull(same.state.value.prompt)

        val other = service(300, "https://app-host.example/heon.apk", "android")
        // A higher version code for another platform is reported as Failed, neither offered nor up
        // to date, and leaves no prompt.
        assertEquals(UpdateCheckResult.Failed, other.checkAndPrompt())
        assertNull(other.state.value.prompt)
    }
}
