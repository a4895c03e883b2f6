package com.norvavex.bronline.neizzir.network

import android.content.Context
import coil.ImageLoader
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Semaphore
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/** Process-wide network objects: the HTTP clients, the endpoint router and the image loader. */
object NetworkRuntime {
    /**
     * System property naming a base URL (e.g. http://127.0.0.1:8099). When it is set, every
     * request of these clients goes to that scheme, host and port, keeping its path and query.
     */
    const val STUB_PROPERTY = "neizzir.stub"

    private val stubRedirect = Interceptor { chain ->
        val request = chain.request()
        val stub = System.getProperty(STUB_PROPERTY)?.toHttpUrlOrNull()
            ?: return@Interceptor chain.proceed(request)
        val url = request.url.newBuilder().scheme(stub.scheme).host(stub.host).port(stub.port).build()
        chain.proceed(request.newBuilder().url(url).build())
    }

    val apiClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(stubRedirect)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    val downloadClient: OkHttpClient = apiClient.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    val applicationScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Caps how many game-file downloads run at once across all downloaders. */
    val gameDownloadSemaphore = Semaphore(4)

    lateinit var router: EndpointRouter
        private set

    lateinit var imageLoader: ImageLoader
        private set

    @Synchronized
    fun initialize(context: Context) {
        if (this::router.isInitialized) return
        val appContext = context.applicationContext ?: context
        imageLoader = ImageLoader.Builder(appContext).okHttpClient(apiClient).build()
        router = EndpointRouter(appContext, apiClient, downloadClient)
    }
}
