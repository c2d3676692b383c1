/*
 * Lists the peer connection states and pairs each one with a log label and a lowercase wire code.
 */
package ru.garsario.garsario.core.calls.engine

/** Состояние подключения с именем для лога и строковым кодом. */
enum class RtcState(val logName: String, val wire: String) {
  /**
   * The wire codes match the standard WebRTC connection state strings.
   */
  New("RTCPeerConnectionStateNew", "new"),
  Connecting("RTCPeerConnectionStateConnecting", "connecting"),
  Connected("RTCPeerConnectionStateConnected", "connected"),
  Disconnected("RTCPeerConnectionStateDisconnected", "disconnected"),
  Failed("RTCPeerConnectionStateFailed", "failed"),
  Closed("RTCPeerConnectionStateClosed", "closed"),
}
