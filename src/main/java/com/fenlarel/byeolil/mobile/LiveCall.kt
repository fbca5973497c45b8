package com.fenlarel.byeolil.mobile

class LiveCall {
  companion object {
    /**
     * Whether a key fetched at [fetchedAt] with a lifetime of [ttlSeconds] is
     * still fresh, leaving [KEY_MARGIN] before it runs out.
     */
    fun keyFresh(fetchedAt: Long, ttlSeconds: Long, now: Long): Boolean =
      now - fetchedAt < ttlSeconds * 1_000 - KEY_MARGIN

    // How long starting and connecting may take after the press.
    const val CONNECT_LIMIT = 15_000L

    // Silence this long ends the call as dropped.
    const val MEDIA_LIMIT = 20_000L

    // Wait between restart attempts while reconnecting.
    const val RETRY = 3_000L

    /**
     * For example, a 600-second key stays fresh while less than 540_000 ms have passed since
     * fetching.
     */
    const val KEY_MARGIN = 60_000L
  }

  private val answers = HashSet<String>()
  var ended: CallEnd? = null
    private set
  var refused: String? = null
    private set
  /**
   * Bumped on each press. Callbacks carrying an older generation are ignored, or closed if they
   * created a call.
   */
  var generation = 0
    private set
  var id: String? = null
    private set
  var connectedAt = 0L
    private set
  var listened = 0L
    private set
  var phase = CallPhase.IDLE
    private set

  private var answered = false
  private var bytes = 0L
  private var lastMedia = 0L
  private var opened = false
  private var outstanding = false
  private var pressedAt = 0L
  private var restartAt = 0L

  val active get() = phase != CallPhase.IDLE

  fun press(now: Long): List<CallAction> {
    if (active) return emptyList()
    generation++
    phase = CallPhase.STARTING
    ended = null
    refused = null
    id = null
    connectedAt = 0L
    listened = 0L
    pressedAt = now
    answered = false
    opened = false
    outstanding = true
    answers.clear()
    bytes = 0L
    lastMedia = now
    restartAt = 0L
    return listOf(CallAction.Start(generation))
  }

  fun started(generation: Int, id: String): List<CallAction> {
    if (generation != this.generation || phase != CallPhase.STARTING) {
      // A start that completes late or for an older press still opened a call, so its id is closed
      // at once.
      return listOf(CallAction.Close(generation, id))
    }
    this.id = id
    phase = CallPhase.CONNECTING
    return emptyList()
  }

  fun startFailed(generation: Int, end: CallEnd, message: String?, now: Long): List<CallAction> {
    if (generation != this.generation || phase != CallPhase.STARTING) return emptyList()
    val actions = finish(end, now, false)
    // Only a refusal keeps its message.
    if (end == CallEnd.REFUSED) refused = message
    return actions
  }

  fun answer(generation: Int, sdp: String): List<CallAction> {
    // Duplicate SDP is dropped, and an answer is applied only while an offer awaits one.
    if (!current(generation) || !outstanding || !answers.add(sdp)) return emptyList()
    outstanding = false
    answered = true
    return listOf(CallAction.ApplyAnswer(generation, sdp))
  }

  fun candidate(generation: Int, candidate: LiveCandidate): List<CallAction> =
    if (current(generation)) listOf(CallAction.AddCandidate(generation, candidate)) else emptyList()

  fun status(generation: Int, status: String, reason: String?, now: Long): List<CallAction> {
    if (!current(generation)) return emptyList()
    return when (status) {
      "open" -> {
        opened = true
        emptyList()
      }
      "ended" -> {
        val end = when (reason) {
          "old-app" -> CallEnd.OLD
          "family" -> CallEnd.FAMILY
          "parent" -> CallEnd.PARENT
          "mic" -> CallEnd.MIC
          else -> failure()
        }
        finish(end, now, false)
      }
      else -> emptyList()
    }
  }

  fun link(generation: Int, link: CallLink, now: Long): List<CallAction> {
    if (!current(generation)) return emptyList()
    return when (link) {
      CallLink.UP -> {
        // Only the first UP sets connectedAt, so listening time counts from the first connection
        // across reconnects. Resetting lastMedia keeps the wait before connecting from counting as
        // silence.
        if (connectedAt == 0L) {
          connectedAt = now
          lastMedia = now
        }
        phase = CallPhase.LISTENING
        emptyList()
      }
      CallLink.DOWN -> {
        // Before the first connection a drop is left to the connect limit.
        if (connectedAt == 0L) emptyList()
        else {
          phase = CallPhase.RECONNECTING
          restart(now)
        }
      }
      CallLink.FAILED -> {
        if (connectedAt == 0L) finish(CallEnd.NO_CONNECT, now, true)
        else {
          phase = CallPhase.RECONNECTING
          restart(now)
        }
      }
    }
  }

  /** Restarts the connection after a network change once the call has connected. */
  fun network(generation: Int, now: Long): List<CallAction> =
    if (current(generation) && connectedAt > 0L) restart(now) else emptyList()

  fun restartFailed(generation: Int): List<CallAction> {
    // Clearing outstanding lets tick try again once RETRY has passed.
    if (current(generation)) outstanding = false
    return emptyList()
  }

  fun media(generation: Int, received: Long, now: Long) {
    if (!current(generation)) return
    // received is a running byte total, so only growth counts as fresh media.
    if (received > bytes) {
      lastMedia = now
      bytes = received
    }
  }

  fun tick(now: Long): List<CallAction> = when (phase) {
    CallPhase.STARTING ->
      if (now - pressedAt >= CONNECT_LIMIT) finish(CallEnd.NO_NETWORK, now, true) else emptyList()
    CallPhase.CONNECTING ->
      if (now - pressedAt >= CONNECT_LIMIT) finish(failure(), now, true) else emptyList()
    CallPhase.LISTENING, CallPhase.RECONNECTING ->
      when {
        // Silence is checked before retrying, so reconnecting can never outlast MEDIA_LIMIT.
        now - lastMedia >= MEDIA_LIMIT -> finish(CallEnd.DROPPED, now, true)
        phase == CallPhase.RECONNECTING && !outstanding && now - restartAt >= RETRY -> restart(now)
        else -> emptyList()
      }
    CallPhase.IDLE -> emptyList()
  }

  fun stop(now: Long): List<CallAction> = if (active) finish(CallEnd.FAMILY, now, true) else emptyList()

  /** Also clears what the finished call produced, so it cannot be seen again. */
  fun forget() {
    ended = null
    refused = null
    listened = 0L
  }

  /**
   * Requiring an id ignores events that arrive before started().
   */
  private fun current(generation: Int) = generation == this.generation && id != null && active

  private fun failure(): CallEnd = when {
    connectedAt > 0 -> CallEnd.DROPPED
    // Neither an answer nor an open status means the other side never responded.
    !answered && !opened -> CallEnd.NO_ANSWER
    else -> CallEnd.NO_CONNECT
  }

  private fun restart(now: Long): List<CallAction> {
    val callId = id ?: return emptyList()
    // Never a second offer while one is still unanswered.
    if (outstanding) return emptyList()
    outstanding = true
    restartAt = now
    return listOf(CallAction.Restart(generation, callId))
  }

  private fun finish(end: CallEnd, now: Long, stop: Boolean): List<CallAction> {
    // With stop, the call id is sent to be closed. Without it, the call is already over elsewhere
    // or never got an id.
    val callId = if (stop) id else null
    listened = if (connectedAt > 0) {
      // A dropped call counts only up to its last media. For example, connected at 10_000, last
      // media at 40_000 and ended at 60_000 gives 30_000.
      maxOf(0L, (if (end == CallEnd.DROPPED) lastMedia else now) - connectedAt)
    } else 0L
    phase = CallPhase.IDLE
    ended = end
    id = null
    outstanding = false
    return listOf(CallAction.Close(generation, callId))
  }
}
