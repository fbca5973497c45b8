package com.fenlarel.byeolil.mobile

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class ListenNoticeState(
  private val api: Api,
  private val preferences: SharedPreferences,
  private val scope: CoroutineScope,
) {
  private val gate = NoticeGate()
  var open by mutableStateOf(false)
    private set
  var busy by mutableStateOf(false)
    private set
  var failure by mutableStateOf<String?>(null)
    private set

  /**
   * Copies the gate's fields into Compose state. Every gate call is followed by this so the UI
   * never shows stale values.
   */
  private fun sync() {
    open = gate.open
    busy = gate.busy
    failure = gate.failure
  }

  fun guard(action: () -> Unit) {
    gate.guard(ListenNotice.seen(preferences.getString(SEEN, null), api.token), action)
    sync()
  }

  fun cancel() {
    gate.cancel()
    sync()
  }

  fun confirm() {
    if (!gate.confirm()) return
    sync()
    // The token is captured before launching, so the seen key belongs to the account that
    // confirmed even if the token changes during the request.
    val token = api.token
    scope.launch {
      // Only a rejection the server answered carries a message to show.
      var message: String? = null
      val answer = try {
        api.request("notice", JSONObject().put("version", ListenNotice.VERSION))
          .optString("notice")
          .ifEmpty { null }
      } catch (error: CancellationException) {
        // Rethrown so cancellation stops the coroutine instead of being treated as a missing
        // answer.
        throw error
      } catch (error: ApiRejected) {
        message = if (error.answered) error.message else null
        null
      } catch (error: Exception) {
        null
      }
      val action = gate.answered(answer, message)
      // Seen is stored only when the gate hands back an action to run.
      if (action != null) preferences.edit().putString(SEEN, ListenNotice.seenKey(token)).apply()
      sync()
      action?.invoke()
    }
  }

  companion object {
    const val PREFS = "listen-notice"
    const val SEEN = "seen"
  }
}
