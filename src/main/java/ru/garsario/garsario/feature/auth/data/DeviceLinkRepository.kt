/*
 * Runs a QR device-link sign-in as a flow. It requests a link from DeviceLinkApi, emits its QR
 * with an expiry time, and polls that link until a terminal status arrives. On success it passes
 * the tokens and the decoded user to AuthRepository. The outer loop gets a fresh link on each
 * pass, and the inner loop polls one link. The flow completes only after Done; otherwise it runs
 * until the collector cancels it.
 */
package ru.garsario.garsario.feature.auth.data

import java.time.Instant
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.api.xionJson
import ru.garsario.garsario.core.log.Log

/** Привязка устройства по QR: выдать код, дождаться ok и войти через
 *  AuthRepository.signInWithTokens(). pending — опрос продолжается; ошибка
 *  опроса — повтор через 2 c до истечения кода; иной статус → новый код;
 *  поток холодный. */
@Singleton
class DeviceLinkRepository @Inject constructor(
    private val api: DeviceLinkApi,
    private val auth: AuthRepository,
) {
    fun run(): Flow<LinkState> = flow {
        emit(LinkState.Loading)
        while (true) {
            // старт: код + qr + expiresAt
            val start = try {
                api.start()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emit(LinkState.Offline("Нет связи с сервером. Пробуем снова…"))
                delay(3_000)
                continue
            }
            // A response without a string linkId or qr goes straight back to start for a new link.
            val linkId = str(start, "linkId") ?: continue
            val qr = str(start, "qr") ?: continue
            val expires = str(start, "expiresAt")?.let {
                runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
            } ?: (System.currentTimeMillis() + 120_000)
            emit(LinkState.Showing(qr = qr, expiresAtMs = expires))

            // pending — опрос дальше, ошибка опроса — не финал
            waitLoop@ while (true) {
                val r = try {
                    api.wait(linkId)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "ожидание привязки: ${e.javaClass.simpleName}")
                    delay(2_000)
                    // Expiry is checked only here, after a failed poll and its 2 s pause, so
                    // pending responses keep polling regardless of time.
                    if (System.currentTimeMillis() >= expires) break@waitLoop
                    continue
                }
                when (str(r, "status")) {
                    "pending" -> Unit
                    "ok" -> {
                        val access = str(r, "accessToken")
                        val refresh = str(r, "refreshToken")
                        // A user that fails to decode becomes null and is handled like a missing
                        // token.
                        val user = r["user"]?.let {
                            runCatching { xionJson.decodeFromJsonElement(UserModel.serializer(), it) }.getOrNull()
                        }
                        if (access != null && refresh != null && user != null) {
                            auth.signInWithTokens(access = access, refresh = refresh, user = user)
                            emit(LinkState.Done)
                            return@flow
                        }
                        break@waitLoop   // сорванная привязка — новый код
                    }
                    else -> break@waitLoop   // иной статус — за новым QR
                }
            }
        }
    }

    /**
     * Yields content only for string primitives; a number, boolean, object, JSON null or absent
     * key gives null.
     */
    private fun str(obj: JsonObject, k: String) = (obj[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private companion object {
        const val TAG = "XionLink"
    }
}
