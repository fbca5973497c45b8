/*
 * Compose screens for saved places: a list with a save entry point, a per-day list of visits to
 * those places, and a dialog that creates, edits or removes a place. PlaceList and PlaceVisitList
 * only draw what they are given and report taps through callbacks. PlaceEditor keeps its own form
 * state and sends one "places" request per submit. On success it awaits onSaved before calling
 * onClose. Visit times are formatted by one shared formatter fixed to Seoul time.
 */
package com.fenlarel.byeolil.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun PlaceList(places: List<SavedPlace>, canSave: Boolean, onSave: () -> Unit, onView: (SavedPlace) -> Unit) {
    PagePanel {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("저장한 장소", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            TextButton(onClick = onSave, enabled = canSave) {
                UiIcon(UiGlyph.Map, description = "장소 만들기"); Spacer(Modifier.width(6.dp)); Text("저장")
            }
        }
        // The hint depends on canSave, which also enables or disables the save button above.
        if (places.isEmpty()) Text(
            if (canSave) "집이나 산책길을 저장하면 확인된 방문을 함께 볼 수 있어요." else "오차100m 이내의 위치를 받으면 저장할 수 있어요.",
            color = Brand.muted, style = MaterialTheme.typography.bodyMedium)
        // A divider is drawn before every row except the first.
        places.forEachIndexed { index, place ->
            if (index > 0) HorizontalDivider(color = Brand.edge)
            Surface(onClick = { onView(place) }, color = Brand.ground) {
                Row(Modifier.fillMaxWidth().heightIn(min = 52.dp), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    PlaceSymbol()
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(place.name, style = MaterialTheme.typography.titleSmall)
                        Text("방문 확인 반경 ${place.radius}m", color = Brand.muted, style = MaterialTheme.typography.bodySmall)
                    }
                    UiIcon(UiGlyph.Next, Brand.muted, 18, "장소 보기")
                }
            }
        }
    }
}

@Composable
fun PlaceVisitList(places: List<SavedPlace>, visits: List<JSONObject>) {
    // With no saved places the whole panel is skipped, even if visits were passed in.
    if (places.isEmpty()) return
    // Maps place id to name. With duplicate ids the later place wins. A visit whose place id is
    // missing shows an empty name below.
    val names = places.associate { it.id to it.name }
    PagePanel {
        GroupTitle("장소 방문", UiGlyph.Home)
        if (visits.isEmpty()) Text("이날 저장한 장소에서 확인된 방문이 없어요.", color = Brand.muted, style = MaterialTheme.typography.bodyMedium)
        // Only the first 20 visits, in the given order, are drawn. The note at the end reports the
        // full count.
        visits.take(20).forEachIndexed { index, visit ->
            if (index > 0) HorizontalDivider(color = Brand.edge)
            // getLong throws if the key is missing or not numeric. Minutes are truncated by
            // integer division, so a span of 5,399,999 ms gives 89.
            val start = visit.getLong("firstAt"); val end = visit.getLong("lastAt"); val minutes = (end - start) / 60_000
            // For example, 59 gives "59분" and 135 gives "2시간 15분".
            val duration = if (minutes < 60) "${minutes}분" else "${minutes / 60}시간 ${minutes % 60}분"
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(names[visit.getString("place")].orEmpty(), style = MaterialTheme.typography.titleSmall)
                    Text("${start.time()}–${end.time()} 관측", color = Brand.muted, style = MaterialTheme.typography.bodySmall)
                }
                Text(duration, color = Brand.accent, style = MaterialTheme.typography.titleSmall)
            }
        }
        Text("장소 안에서 확인된 첫·마지막 GPS 기록 기준이에요.", color = Brand.muted, style = MaterialTheme.typography.bodySmall)
        // Shown only when some visits were left out by the 20-row cap.
        if (visits.size > 20) Text("최근20건 표시 · 총 ${visits.size}건", color = Brand.muted, style = MaterialTheme.typography.bodySmall)
    }
}

private val placeShape = RoundedCornerShape(16.dp)
/**
 * The zone is fixed, so times read as Seoul time whatever the device zone is. DateTimeFormatter is
 * immutable, so one instance is shared.
 */
private val timeFormat: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Asia/Seoul"))

// Epoch millis as Seoul-local HH:mm.
private fun Long.time(): String = timeFormat.format(Instant.ofEpochMilli(this))

@Composable
private fun PlaceSymbol() {
    // A 32dp circle whose icon is padded by 7dp and drawn with the tertiary color as the provided
    // content color.
    Surface(Modifier.size(32.dp), CircleShape, MaterialTheme.colorScheme.secondaryContainer) {
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.tertiary) { UiIcon(UiGlyph.Visit, modifier = Modifier.padding(7.dp)) }
    }
}

/**
 * For a new place existing is null. The saved centre always comes from source, so editing also
 * re-centres the place on that sample.
 */
@Composable
fun PlaceEditor(api: Api, parent: String, source: LocationSample, existing: SavedPlace?, onClose: () -> Unit, onSaved: suspend () -> Unit) {
    // remember has no keys, so these values are seeded once from existing and are not reset if
    // existing changes while the dialog is shown.
    var name by remember { mutableStateOf(existing?.name.orEmpty()) }
    // New places start at 150. An existing radius other than 75, 150 or 250 leaves no chip
    // selected but is still sent unless a chip is tapped.
    var radius by remember { mutableIntStateOf(existing?.radius ?: 150) }
    var saving by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // The confirm button passes "remove" in delete mode, "create" when there is no existing place,
    // and "edit" otherwise.
    fun submit(action: String) {
        // saving is set before launching, so a second tap during a request is ignored.
        if (saving) return
        saving = true
        scope.launch {
            try {
                // org.json drops a key put with a null value, so a create request carries no id.
                // The name is trimmed before sending.
                api.request("places", JSONObject().put("action", action)
                    .put("id", existing?.id).put("parent", parent).put("name", name.trim())
                    .put("lat", source.lat).put("lon", source.lon).put("radius", radius))
                // If onSaved throws, onClose is skipped and the dialog stays open showing the
                // error.
                onSaved(); onClose()
            } catch (e: Exception) {
                // Coroutine cancellation uses this exception type, so it is rethrown rather than
                // shown as a save error.
                if (e is CancellationException) throw e
                error = ErrorText.of(e, "저장 상태를 확인해 주세요.")
            } finally { saving = false }
        }
    }
    // Outside taps and back cannot close the dialog while a request is running.
    AlertDialog(onDismissRequest = { if (!saving) onClose() },
        title = { Text(if (removing) "장소를 삭제할까요?" else if (existing == null) "이 위치 저장" else "장소 편집") },
        text = { Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Delete mode is only reachable from the button shown when existing is non-null.
            if (removing) Text("${existing?.name}의 저장과 방문 표시가 사라져요. 워치가 수집한 위치 기록은 계속 확인할 수 있어요.")
            else {
                // Input longer than 30 characters is rejected whole, so a long paste leaves the
                // name unchanged.
                OutlinedTextField(value = name, onValueChange = { if (it.length <= 30) name = it }, modifier = Modifier.fillMaxWidth(), enabled = !saving, label = { Text("장소 이름") }, placeholder = { Text("예: 집") }, singleLine = true)
                StatusLine(UiGlyph.Map, "선택한 위치를 중심으로 저장합니다")
                Text("방문으로 확인할 범위", fontWeight = FontWeight.Medium)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf(75, 150, 250).forEach {
                        FilterChip(selected = radius == it, onClick = { radius = it }, label = { Text("${it}m", fontSize = 12.sp, maxLines = 1) }, modifier = Modifier.weight(1f), enabled = !saving)
                    }
                }
                // Accuracy is truncated to whole metres. The delete button appears instead when
                // editing.
                if (existing == null) Text("선택한 위치의 GPS 정확도 약 ${source.accuracy.toInt()}m", style = MaterialTheme.typography.bodySmall)
                else TextButton(onClick = { removing = true }, enabled = !saving) { UiIcon(UiGlyph.Delete, size = 18, description = "삭제"); Spacer(Modifier.width(6.dp)); Text("장소 삭제") }
            }
            // Shows the last failure message. Confirm stays disabled while saving, and outside
            // delete mode it also needs a non-blank name. Cancel in delete mode returns to the
            // form instead of closing.
            if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
        } }, confirmButton = { TextButton(onClick = { submit(if (removing) "remove" else if (existing == null) "create" else "edit") }, enabled = !saving && (removing || name.isNotBlank())) { Text(if (saving) "처리 중…" else if (removing) "삭제" else "저장") } },
        dismissButton = { TextButton(onClick = { if (removing) removing = false else onClose() }, enabled = !saving) { Text("취소") } })
}
