/*
 * Keeps every displayable AWT window of the process excluded from screen capture and returns
 * whether that currently holds. user32 is loaded once through JNA, and a coroutine re-applies the
 * affinity every 100 ms, so windows opened later are covered too. Each pointer that succeeds is
 * remembered so that disposal can reset it to 0.
 */
package ru.garsario.garsario.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.W32APIOptions
import java.awt.Window
import kotlinx.coroutines.delay

@Composable
fun ProtectSecretWindows(): Boolean {
    var isProtected by remember { mutableStateOf(false) }
    val handles = remember { mutableSetOf<Pointer>() }
    val user = remember {
        runCatching {
            Native.load("user32", SecretUser32::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }.getOrNull()
    }

    LaunchedEffect(Unit) {
        while (true) {
            val pointers = Window.getWindows()
                .filter { it.isDisplayable }
                .mapNotNull { runCatching { Native.getWindowPointer(it) }.getOrNull() }
            // This is false if user32 failed to load, if no window has a native pointer yet, or if
            // a call fails. Because all stops at the first failure, later windows are skipped that
            // round.
            isProtected = user != null && pointers.isNotEmpty() && pointers.all { pointer ->
                val ok = runCatching { user.SetWindowDisplayAffinity(pointer, 0x0011) }.getOrDefault(false)
                if (ok) handles.add(pointer)
                ok
            }
            delay(100)
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            handles.forEach { pointer ->
                runCatching { user?.SetWindowDisplayAffinity(pointer, 0) }
            }
        }
    }

    return isProtected
}
