/*
 * Helpers for feature tests on MockWebServer: a Retrofit built the way the app builds it, a
 * dispatcher that answers by request line, and readers for the requests received.
 */
package ru.garsario.garsario.feature

import java.util.concurrent.TimeUnit
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import ru.garsario.garsario.core.api.NetworkModule

/** Retrofit as NetworkModule builds it (xionJson converter, "/api" prefix), aimed at [this] server. */
fun MockWebServer.retrofit(): Retrofit = NetworkModule.provideRetrofit(OkHttpClient(), url("/api").toString())

/**
 * Answers by request line ("POST /api/events"): a body for 200, or "409 {json}" for another code;
 * a line with no answer gets 404.
 */
fun MockWebServer.route(vararg replies: Pair<String, String>) {
    // When two replies share a request line, toMap keeps the last one.
    val byLine = replies.toMap()
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val reply = byLine[request.line()] ?: return MockResponse(404, Headers.headersOf(), "{}")
            // A reply that opens with three digits and a space sets the status; "409 {json}" gives
            // code 409 and the body after the fourth character.
            val code = Regex("^(\\d{3}) ").find(reply)?.groupValues?.get(1)?.toInt()
            val body = if (code != null) reply.substring(4) else reply
            return MockResponse(code ?: 200, Headers.headersOf("Content-Type", "application/json"), body)
        }
    }
}

/** Every request received so far, in order. */
fun MockWebServer.taken(): List<RecordedRequest> =
    generateSequence { takeRequest(300, TimeUnit.MILLISECONDS) }.toList()

/**
 * The line is the method, the encoded path and, when there is a query, ? and the encoded query, as
 * in GET /api/chats?limit=5.
 */
fun RecordedRequest.line(): String = "$method ${url.encodedPath}" + (url.encodedQuery?.let { "?$it" } ?: "")

/** The body sent with the request [line] among [this] requests. */
fun List<RecordedRequest>.body(line: String): String = first { it.line() == line }.body?.utf8().orEmpty()
