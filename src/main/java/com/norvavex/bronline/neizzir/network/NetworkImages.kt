/*
 * Loads images into ImageViews with Coil, either through the endpoint router or directly from a
 * URL or file. Routed loads resolve an endpoint in a coroutine, then enqueue the request, and
 * retry once on an alternate endpoint if it fails. Every load first clears the view's earlier
 * request, tries a synchronous memory-cache hit, and records a fresh token for the view in a weak
 * map. Callbacks touch the view only while their token is still the current one, so a reused view
 * never shows a stale result. An optional fade-in is skipped on memory hits and tracked so clear()
 * can restore alpha.
 */
package com.norvavex.bronline.neizzir.network

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import coil.memory.MemoryCache
import coil.request.Disposable
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale
import com.norvavex.bronline.R
import java.io.File
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads network images through the shared endpoint router and Coil image loader.
 */
object NetworkImages {
    // Duration of the fade-in for freshly loaded images.
    private const val FADE_MS = 180L

    /**
     * Bookkeeping for the one live load per view: the token identifies it, resolverJob is set
     * while the routed endpoint is being resolved, and disposable is set once Coil has the
     * request.
     */
    private data class ActiveRequest(
        val token: Long,
        val resolverJob: Job? = null,
        val disposable: Disposable? = null,
    )

    /**
     * Tokens only ever increase and start at 1, and they are compared only for equality against
     * the view's entry.
     */
    private val nextToken = AtomicLong()
    /**
     * Weak keys let views that are garbage-collected drop out; every read and write of this map
     * happens inside synchronized(active).
     */
    private val active = WeakHashMap<ImageView, ActiveRequest>()
    // Views faded in by fadeIn(); clear() restores their alpha on reuse.
    private val faded = Collections.newSetFromMap(WeakHashMap<ImageView, Boolean>())

    /**
     * Strips all leading slashes before prefixing, so "a/b.png" and "/a/b.png" both become
     * "/api/fetch_file/a/b.png".
     */
    fun loadCdn(
        view: ImageView,
        relativePath: String,
        width: Int? = null,
        height: Int? = null,
        centerCrop: Boolean = false,
        placeholder: Int = R.drawable.neizzir_placeholder_image,
        error: Int = R.drawable.neizzir_placeholder_image,
        onSuccess: ((Drawable) -> Unit)? = null,
        onError: (() -> Unit)? = null,
        fade: Boolean = false,
    ) {
        loadRouted(
            view = view,
            group = EndpointGroup.KOLSON,
            path = "/api/fetch_file/${relativePath.trimStart('/')}",
            width = width,
            height = height,
            centerCrop = centerCrop,
            placeholder = placeholder,
            error = error,
            onSuccess = onSuccess,
            onError = onError,
            fade = fade,
        )
    }

    /**
     * Normalizes to exactly one leading slash, e.g. "//img/x.png" becomes "/img/x.png"; unlike
     * loadCdn it offers no fade.
     */
    fun loadKolsonPath(
        view: ImageView,
        path: String,
        width: Int? = null,
        height: Int? = null,
        centerCrop: Boolean = false,
        placeholder: Int = R.drawable.neizzir_placeholder_image,
        error: Int = R.drawable.neizzir_placeholder_image,
        onSuccess: ((Drawable) -> Unit)? = null,
        onError: (() -> Unit)? = null,
    ) {
        loadRouted(
            view = view,
            group = EndpointGroup.KOLSON,
            path = "/${path.trimStart('/')}",
            width = width,
            height = height,
            centerCrop = centerCrop,
            placeholder = placeholder,
            error = error,
            onSuccess = onSuccess,
            onError = onError,
        )
    }

    /**
     * Loads an absolute image URL. URLs whose host belongs to one of the known
     * Kolson endpoints are routed through the endpoint router; any other URL
     * is loaded directly.
     */
    fun loadUrl(
        view: ImageView,
        url: String,
        width: Int? = null,
        height: Int? = null,
        centerCrop: Boolean = false,
        placeholder: Int = R.drawable.neizzir_placeholder_image,
        error: Int = R.drawable.neizzir_placeholder_image,
        onSuccess: ((Drawable) -> Unit)? = null,
        onError: (() -> Unit)? = null,
    ) {
        // A parse failure becomes null, which rules out routing and sends the URL to loadDirect.
        val parsed = runCatching { Uri.parse(url) }.getOrNull()
        // Only the host is compared, case-insensitively; scheme and port are ignored.
        val matchesKolson = EndpointGroup.KOLSON.endpoints.any { endpoint ->
            parsed?.host.equals(Uri.parse(endpoint.baseUrl).host, ignoreCase = true)
        }
        if (matchesKolson && parsed != null) {
            val path = buildString {
                append(parsed.encodedPath.orEmpty().ifBlank { "/" })
                parsed.encodedQuery?.let { append('?').append(it) }
            }
            loadRouted(
                view = view,
                group = EndpointGroup.KOLSON,
                path = path,
                width = width,
                height = height,
                centerCrop = centerCrop,
                placeholder = placeholder,
                error = error,
                onSuccess = onSuccess,
                onError = onError,
            )
            return
        }

        // Direct URLs key the cache on the full string including the query, unlike routed keys.
        loadDirect(
            view = view,
            data = url,
            cacheKey = "url:$url",
            width = width,
            height = height,
            centerCrop = centerCrop,
            placeholder = placeholder,
            error = error,
            onSuccess = onSuccess,
            onError = onError,
        )
    }

    /**
     * The cache key includes lastModified, so rewriting the file at the same path misses the old
     * cached bitmap; placeholder and error are passed as 0, meaning none.
     */
    fun loadFile(
        view: ImageView,
        file: File,
        width: Int? = null,
        height: Int? = null,
        centerCrop: Boolean = false,
        onSuccess: ((Drawable) -> Unit)? = null,
        onError: (() -> Unit)? = null,
        fade: Boolean = false,
    ) {
        loadDirect(
            view = view,
            data = file,
            cacheKey = "file:${file.absolutePath}:${file.lastModified()}",
            width = width,
            height = height,
            centerCrop = centerCrop,
            placeholder = 0,
            error = 0,
            onSuccess = onSuccess,
            onError = onError,
            fade = fade,
        )
    }

    /**
     * Removing the entry first makes isCurrent false for any callback still in flight, then the
     * resolver job and the Coil request are stopped; it edits the view, so it belongs on the main
     * thread.
     */
    fun clear(view: ImageView) {
        val previous = synchronized(active) { active.remove(view) }
        previous?.resolverJob?.cancel()
        previous?.disposable?.dispose()
        // remove() returns true only if fadeIn ran on this view since its last clear.
        if (faded.remove(view)) {
            // Reused view: drop any pending fade and restore full alpha.
            view.animate().cancel()
            view.alpha = 1f
        }
        view.setImageDrawable(null)
    }

    // Synchronous memory-cache fast path. Returns whether the image came
    // from memory.
    private fun showCached(view: ImageView, cacheKey: String): Boolean {
        // Reads the same key the requests store under via memoryCacheKey, so an earlier load of
        // the same image fills it; a loader without a memory cache gives false.
        val cached = NetworkRuntime.imageLoader.memoryCache?.get(MemoryCache.Key(cacheKey))
            ?: return false
        view.setImageDrawable(BitmapDrawable(view.resources, cached.bitmap))
        return true
    }

    /**
     * Cancelling any running animation first guarantees the ramp starts from alpha 0 and reaches 1
     * after 180 ms.
     */
    private fun fadeIn(view: ImageView) {
        faded.add(view)
        view.animate().cancel()
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(FADE_MS).start()
    }

    /**
     * Drops the query and leaves out the endpoint, e.g. "/a.png?v=3" gives "KOLSON:/a.png", so an
     * image cached from one endpoint is reused after switching endpoints, and paths differing only
     * in query share an entry.
     */
    private fun routedKey(group: EndpointGroup, path: String): String = "${group.name}:${path.substringBefore('?')}"

    private fun loadRouted(
        view: ImageView,
        group: EndpointGroup,
        path: String,
        width: Int?,
        height: Int?,
        centerCrop: Boolean,
        placeholder: Int,
        error: Int,
        onSuccess: ((Drawable) -> Unit)?,
        onError: (() -> Unit)?,
        fade: Boolean = false,
    ) {
        // Clearing first stops the previous request from writing into the view.
        clear(view)
        val cached = showCached(view, routedKey(group, path))
        // The placeholder goes up only on a cache miss, and 0 means no placeholder at all.
        if (!cached && placeholder != 0) view.setImageResource(placeholder)

        val token = nextToken.incrementAndGet()
        val job = NetworkRuntime.applicationScope.launch {
            // The resolved endpoint is used only if the view still expects this token when the
            // coroutine resumes on the main dispatcher.
            val endpoint = NetworkRuntime.router.resolveEndpointForDownload(group, path)
            withContext(Dispatchers.Main.immediate) {
                if (isCurrent(view, token)) {
                    // The fade is passed on only when there was no memory hit, since a cached
                    // image is already on screen.
                    enqueueRouted(
                        view = view,
                        group = group,
                        path = path,
                        endpoint = endpoint,
                        token = token,
                        retried = false,
                        width = width,
                        height = height,
                        centerCrop = centerCrop,
                        placeholder = placeholder,
                        error = error,
                        onSuccess = onSuccess,
                        onError = onError,
                        fade = fade && !cached,
                    )
                }
            }
        }
        // Storing the job lets clear() cancel endpoint resolution that has not finished yet.
        synchronized(active) {
            active[view] = ActiveRequest(token = token, resolverJob = job)
        }
    }

    private fun enqueueRouted(
        view: ImageView,
        group: EndpointGroup,
        path: String,
        endpoint: Endpoint,
        token: Long,
        retried: Boolean,
        width: Int?,
        height: Int?,
        centerCrop: Boolean,
        placeholder: Int,
        error: Int,
        onSuccess: ((Drawable) -> Unit)?,
        onError: (() -> Unit)?,
        fade: Boolean,
    ) {
        // The URL depends on the chosen endpoint, while the cache key built below does not.
        val url = NetworkRuntime.router.urlFor(group, path, endpoint).toString()
        // A placeholder or error of 0 falls back to a transparent color here, whereas loadDirect
        // leaves them unset.
        val request = requestBuilder(
            view = view,
            data = url,
            cacheKey = routedKey(group, path),
            width = width,
            height = height,
            centerCrop = centerCrop,
        ).placeholder(if (placeholder != 0) placeholder else android.R.color.transparent)
            .error(if (error != 0) error else android.R.color.transparent)
            .target(
                onError = { failedResult ->
                    if (isCurrent(view, token)) {
                        // The failure is reported before asking for an alternate endpoint.
                        NetworkRuntime.router.reportFailure(group, endpoint)
                        val alternative = NetworkRuntime.router.alternateEndpoint(group, endpoint)
                        // Because retried is true on the second call, at most two endpoints are
                        // tried; the retry reuses the token, so it stays current.
                        if (!retried && alternative != null) {
                            enqueueRouted(
                                view = view,
                                group = group,
                                path = path,
                                endpoint = alternative,
                                token = token,
                                retried = true,
                                width = width,
                                height = height,
                                centerCrop = centerCrop,
                                placeholder = placeholder,
                                error = error,
                                onSuccess = onSuccess,
                                onError = onError,
                                fade = fade,
                            )
                        } else {
                            // Shown only after the final attempt fails; failedResult is Coil's
                            // error drawable and may be null.
                            view.setImageDrawable(failedResult)
                            onError?.invoke()
                        }
                    }
                },
                onSuccess = { success ->
                    if (isCurrent(view, token)) {
                        NetworkRuntime.router.reportSuccess(group, endpoint)
                        view.setImageDrawable(success)
                        if (fade) fadeIn(view)
                        onSuccess?.invoke(success)
                    }
                },
            ).build()

        // The disposable is stored only if this token still owns the view; otherwise the view was
        // cleared or reloaded meanwhile and the request is disposed at once. The new entry drops
        // the resolverJob reference.
        val disposable = NetworkRuntime.imageLoader.enqueue(request)
        synchronized(active) {
            val current = active[view]
            if (current?.token == token) {
                active[view] = ActiveRequest(token, disposable = disposable)
            } else {
                disposable.dispose()
            }
        }
    }

    private fun loadDirect(
        view: ImageView,
        data: Any,
        cacheKey: String,
        width: Int?,
        height: Int?,
        centerCrop: Boolean,
        placeholder: Int,
        error: Int,
        onSuccess: ((Drawable) -> Unit)?,
        onError: (() -> Unit)?,
        fade: Boolean = false,
    ) {
        // Clearing first cancels and detaches whatever this view was loading before.
        clear(view)
        // Memory hits render synchronously and skip the fade — the image
        // is already there on first frame.
        val cached = showCached(view, cacheKey)
        // The token is registered before enqueueing so the callbacks find it current.
        val token = nextToken.incrementAndGet()
        synchronized(active) {
            active[view] = ActiveRequest(token)
        }

        // Placeholder and error are applied only when nonzero, so loadFile requests show neither.
        val request = requestBuilder(view, data, cacheKey, width, height, centerCrop).apply {
            if (placeholder != 0) placeholder(placeholder)
            if (error != 0) error(error)
        }.target(
            onError = { failedResult ->
                if (isCurrent(view, token)) {
                    view.setImageDrawable(failedResult)
                    onError?.invoke()
                }
            },
            onSuccess = { success ->
                if (isCurrent(view, token)) {
                    view.setImageDrawable(success)
                    // Memory hits skip the fade because the image was already drawn by showCached.
                    if (fade && !cached) fadeIn(view)
                    onSuccess?.invoke(success)
                }
            },
        ).build()

        // Same ownership check as in enqueueRouted: keep the disposable only for the current
        // token.
        val disposable = NetworkRuntime.imageLoader.enqueue(request)
        synchronized(active) {
            val current = active[view]
            if (current?.token == token) {
                active[view] = ActiveRequest(token, disposable = disposable)
            } else {
                disposable.dispose()
            }
        }
    }

    /**
     * Uses one key for both the memory and disk caches. INEXACT precision lets the decoded size
     * differ from the one requested. A size is set only when both width and height are given, so
     * either one alone is ignored, and centerCrop maps to Scale.FILL.
     */
    private fun requestBuilder(
        view: ImageView,
        data: Any,
        cacheKey: String,
        width: Int?,
        height: Int?,
        centerCrop: Boolean,
    ): ImageRequest.Builder = ImageRequest.Builder(view.context)
        .data(data)
        .memoryCacheKey(cacheKey)
        .diskCacheKey(cacheKey)
        .precision(Precision.INEXACT)
        .apply {
            if (width != null && height != null) size(width, height)
            if (centerCrop) scale(Scale.FILL)
        }

    /**
     * Returns false once the view has been cleared, has started a newer load, or has no entry.
     */
    private fun isCurrent(view: ImageView, token: Long): Boolean =
        synchronized(active) { active[view]?.token == token }
}
