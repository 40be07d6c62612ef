package hydraulic.utils.grabbag

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpRequest.BodyPublisher
import java.net.http.HttpResponse.BodyHandlers

object HTTP {
    private var defaultUserAgent: String? = null

    /** The User-Agent of the requests made here from now on. */
    @JvmStatic
    fun setDefaultUserAgent(agent: String) {
        defaultUserAgent = agent
    }

    /** POSTs [body] to [uri] and returns the HTTP status of the answer. */
    fun post(uri: URI, body: BodyPublisher): Int {
        val request = HttpRequest.newBuilder(uri).POST(body)
        defaultUserAgent?.let { request.header("User-Agent", it) }
        return HttpClient.newHttpClient().send(request.build(), BodyHandlers.discarding()).statusCode()
    }
}
