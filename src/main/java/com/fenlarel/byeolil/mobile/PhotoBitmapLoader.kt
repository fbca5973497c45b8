package com.fenlarel.byeolil.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import kotlin.math.max

// 갤러리에서 고른 사진을 지도 위 마커 그림(비트맵)으로 만든다.
// 마커는 아주 작게 쓰이므로 긴 변 160px 정도로 디코딩 단계에서 미리 줄여 놓아 메모리를 아낀다.
// 열지 못하면 null 을 돌려준다.

// 디코딩할 때 줄이는 기준(px), 긴 변에 적용된다.
private const val MARKER_PHOTO_LONG_SIDE: Int = 160

/**
 * Any failure, such as an unparsable URI or undecodable source, becomes null instead of throwing.
 */
fun loadPhotoBitmap(context: Context, uri: String): Bitmap? = runCatching {
    val source = ImageDecoder.createSource(context.contentResolver, Uri.parse(uri))
    ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
        // size.width/height 는 아직 디코딩 전의 원본 크기다. 거기서 MARKER_PHOTO_LONG_SIDE 로 가는 비율을
        // 구해 곱하면, 처리한 뒤에도 원본 사진 가로세로비가 그대로 보존돼 찌그러지지 않는다.
        val scale = MARKER_PHOTO_LONG_SIDE / max(info.size.width, info.size.height).toFloat()
        // Only shrinks: 4000x3000 gives scale 0.04, so 160x120; smaller photos keep their size.
        // coerceAtLeast(1) stops thin images reaching zero.
        if (scale < 1f) decoder.setTargetSize(
            (info.size.width * scale).toInt().coerceAtLeast(1),
            (info.size.height * scale).toInt().coerceAtLeast(1),
        )
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE  // 소프트웨어 비트맵으로 디코딩
    }
}.getOrNull()
