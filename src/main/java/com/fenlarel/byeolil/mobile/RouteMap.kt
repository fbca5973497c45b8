/*
 * Splits location samples into plausible route segments and shows them on a Leaflet map in a
 * WebView inside Compose. routeSegments sorts the samples and uses distanceMeters to start a new
 * segment at implausible jumps. mapData serializes the segments, an optional pin, a caption and an
 * avatar to JSON. RouteMap builds one WebView per combination of tiles, radius, live and compact,
 * and stores a MapFeed in the view's tag. The update callback and onPageFinished share that feed,
 * so data that arrives before the page loads is sent with setData once loading finishes.
 */
package com.fenlarel.byeolil.mobile

import android.content.Intent
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Haversine distance: 12_742_000 is twice the mean Earth radius of 6,371 km. For example, a
 * latitude change of 0.001° gives about 111 m.
 */
fun distanceMeters(a: LocationSample, b: LocationSample): Double {
    val dLat = Math.toRadians(b.lat - a.lat)
    val dLon = Math.toRadians(b.lon - a.lon)
    val h = sin(dLat / 2).pow(2.0) +
        cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2).pow(2.0)
    // Clamping keeps floating-point error from pushing h past 1, which would make asin return NaN.
    return 12_742_000 * asin(sqrt(h.coerceIn(0.0, 1.0)))
}

// Amostras imprecisas (> 100 m) interrompem o trajeto; intervalos fora de
// 1..300 s ou velocidade acima de 60 m/s abrem um novo segmento.
fun routeSegments(samples: List<LocationSample>): List<List<LocationSample>> {
    val segments = mutableListOf<MutableList<LocationSample>>()
    var breakHere = false
    // Sorting by at builds chronological segments even from unordered input. at is in
    // milliseconds, so dt below is divided by 1000.
    for (sample in samples.sortedBy { it.at }) {
        // The inaccurate sample is dropped, and the next accepted sample must open a new segment.
        if (sample.accuracy > 100) { breakHere = true; continue }
        // previous is null after a break or before any segment exists, which forces a new segment.
        val previous = if (breakHere) null else segments.lastOrNull()?.lastOrNull()
        breakHere = false
        val dt = previous?.let { (sample.at - it.at) / 1000.0 } ?: 0.0
        // Example: 3,000 m in 30 s is 100 m/s, which exceeds 60, so a new segment starts. A
        // duplicate timestamp gives dt = 0, which falls outside 1..300 and also opens a segment,
        // so single-point segments are possible.
        val fits = previous != null && dt in 1.0..300.0 &&
            !(distanceMeters(previous, sample) / dt > 60.0)
        if (!fits) segments.add(mutableListOf())
        segments.last().add(sample)
    }
    return segments
}

@Composable
fun RouteMap(
    segments: List<List<LocationSample>>,
    marker: LocationSample?,
    tiles: Boolean,
    modifier: Modifier = Modifier,
    radius: Int = 0,
    caption: String? = null,
    live: Boolean = false,
    height: Int = 300,
    compact: Boolean = false,
    avatar: String? = null,
) {
    // O JSON só é reserializado quando os dados do mapa mudam.
    val data = remember(segments, marker, caption, avatar) {
        mapData(segments, marker, caption, avatar)
    }
    // Uma mudança de configuração recria o WebView.
    key(tiles, radius, live, compact) {
        AndroidView(
            factory = { context ->
                val feed = MapFeed()
                WebView(context).apply {
                    // The tag carries the MapFeed from this factory to the update lambda, which
                    // has only the view.
                    tag = feed
                    settings.javaScriptEnabled = true
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.userAgentString += " ByyouAndroid/${BuildConfig.VERSION_NAME}"
                    if (BuildConfig.DEBUG) WebView.setWebContentsDebuggingEnabled(true)
                    // Movimento do mapa não pode ser movimento do ScrollView.
                    setOnTouchListener { v, event ->
                        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                            // From ACTION_DOWN on, the parent stops intercepting the gesture.
                            // Returning false still lets the WebView handle the event itself.
                            v.parent?.requestDisallowInterceptTouchEvent(true)
                        }
                        false
                    }
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            if (request.url.toString() == "https://www.openstreetmap.org/copyright") {
                                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                            }
                            return true
                        }

                        override fun onPageFinished(view: WebView, url: String?) {
                            feed.ready = true
                            // This replays data stored by update while the page was still loading.
                            if (feed.data.isNotEmpty()) view.evaluateJavascript("setData(${feed.data})", null)
                        }
                    }
                    val config = JSONObject()
                        .put("tiles", tiles)
                        .put("radius", radius)
                        .put("live", live)
                        .put("compact", compact)
                        .toString()
                    // The placeholder is replaced with the config as a JSON object literal that
                    // the script reads.
                    val mapJs = context.assets.open("location-map.js").bufferedReader().use { it.readText() }
                        .replace("__CONFIG__", config)
                    val html = context.assets.open("location-map.html").bufferedReader().use { it.readText() }
                        .replace("__LEAFLET_CSS__", context.assets.open("vendor/leaflet.css").bufferedReader().use { it.readText() })
                        .replace("__LEAFLET_JS__", context.assets.open("vendor/leaflet.js").bufferedReader().use { it.readText() })
                        .replace("__MAP_JS__", mapJs)
                    // All assets are inlined into the HTML, and the base URL gives the page an
                    // https origin.
                    loadDataWithBaseURL("https://appassets.androidplatform.net/", html, "text/html", "UTF-8", null)
                }
            },
            modifier = modifier
                .fillMaxWidth()
                .height(height.dp)
                .clip(RoundedCornerShape(16.dp)),
            update = { view ->
                val feed = view.tag as MapFeed
                if (feed.data != data) {
                    feed.data = data
                    // Before the page is ready, the data is only stored, and onPageFinished sends
                    // it.
                    if (feed.ready) view.evaluateJavascript("setData($data)", null)
                }
            },
            onRelease = {
                it.destroy()
            },
        )
    }
}

/**
 * Each point is encoded as [lat, lon, at, accuracy].
 */
private fun pointJson(it: LocationSample) =
    JSONArray().put(it.lat).put(it.lon).put(it.at).put(it.accuracy)

/**
 * A null marker becomes a JSON null pin, and a null caption or avatar becomes an empty string.
 */
private fun mapData(
    segments: List<List<LocationSample>>,
    marker: LocationSample?,
    caption: String?,
    avatar: String?,
) = JSONObject()
    .put("paths", JSONArray(segments.map { seg -> JSONArray(seg.map(::pointJson)) }))
    .put("pin", marker?.let(::pointJson) ?: JSONObject.NULL)
    .put("caption", caption ?: "")
    .put("avatar", avatar ?: "")
    .toString()
