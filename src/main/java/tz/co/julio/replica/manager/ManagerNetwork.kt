/*
 * Builds the Manager HTTP client, validates server origins, and runs requests through one error
 * path. execute and exchange both delegate to guarded, which turns transport IOExceptions into
 * ManagerTransportFailure after reporting the stage, host and problem category. execute hands back
 * an open Response that the caller must close, while exchange reads and closes it inside the
 * guard.
 */
package tz.co.julio.replica.manager

import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLException

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object ManagerNetwork {
    fun base(value: String): HttpUrl = value.toHttpUrl().also {
        require(
            it.scheme == "https" &&
                it.username.isEmpty() &&
                it.password.isEmpty() &&
                it.encodedPath == "/" &&
                it.query == null &&
                it.fragment == null
        ) {
            "Manager requires an HTTPS server origin without credentials, path, query or fragment."
        }
    }
    /**
     * Redirects are not followed, so a 3xx response reaches the caller as is; callTimeout bounds
     * the whole call at 22 seconds.
     */
    fun client(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(22, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    fun execute(
        client: OkHttpClient,
        request: Request,
        stage: ManagerNetworkStage,
        report: (ManagerNetworkStage, String, ManagerNetworkProblem) -> Unit
    ): Response = guarded(request, stage, report) { client.newCall(request).execute() }

    fun <T> exchange(
        client: OkHttpClient,
        request: Request,
        stage: ManagerNetworkStage,
        report: (ManagerNetworkStage, String, ManagerNetworkProblem) -> Unit,
        read: (Response) -> T
    ): T = guarded(request, stage, report) { client.newCall(request).execute().use(read) }

    private fun <T> guarded(
        request: Request,
        stage: ManagerNetworkStage,
        report: (ManagerNetworkStage, String, ManagerNetworkProblem) -> Unit,
        operation: () -> T
    ): T = try {
        operation()
    } catch (error: IOException) {
        // Already classified failures pass through unchanged so they are not reported or wrapped
        // twice.
        if (error is ManagerFailure || error is ManagerTransportFailure) throw error
        val problem = when (error) {
            is UnknownHostException -> ManagerNetworkProblem.DNS
            is SocketTimeoutException -> ManagerNetworkProblem.TIMEOUT
            is ConnectException, is SocketException -> ManagerNetworkProblem.CONNECTION
            is SSLException -> ManagerNetworkProblem.TLS
            else -> ManagerNetworkProblem.OTHER
        }
        // Reported only for IOExceptions; other exceptions propagate without a report.
        report(stage, request.url.host, problem)
        throw ManagerTransportFailure(stage, problem, error)
    }
}
