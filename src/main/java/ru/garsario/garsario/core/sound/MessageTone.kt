/*
 * Lists the selectable message tones, each with a stored preference key, a display title and an
 * optional sound alias.
 */
package ru.garsario.garsario.core.sound

// Aliases are Windows sound event names; Silent has none.
enum class MessageTone(val key: String, val title: String, val alias: String?) {
  System("system", "Системный", "Notification.Default"),
  Silent("silent", "Без звука", null),
  Message("message", "Сообщение Windows", "Notification.IM"),
  Mail("mail", "Почта Windows", "Notification.Mail"),
  Reminder("reminder", "Напоминание Windows", "Notification.Reminder");
  /**
   * A null or unrecognised key falls back to System.
   */
  companion object { fun fromKey(key: String?): MessageTone = entries.find { it.key == key } ?: System }
}
