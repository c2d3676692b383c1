/*
 * Shows one channel's weather forecast as a gradient card and places it in a scrollable screen
 * that falls back to a loading or retry message when no forecast exists. The card takes the
 * current time from its now parameter, or from an internal clock refreshed every minute when now
 * is null. It uses that instant for the staleness label and the age text. WeatherChannelContent
 * sizes the card to at least the screen height and opens its daily list by default.
 */
package ru.garsario.garsario.feature.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import ru.garsario.garsario.ui.motion.TextButton

/**
 * Expansion state is remembered per channelId and expandedByDefault, so switching channel resets
 * it. The ticking loop runs only while now is null; a given now ends it and is used directly. The
 * gradient checks "night" before "rain" or "sleet", so a symbol containing both gets the night
 * colours. Below 360 dp of width, padding and text sizes shrink. Temperatures go through
 * roundToInt, so 12.5 shows as 13. Wind uses one decimal in Locale.ROOT, so 3.46 shows as 3.5, and
 * a null wind shows a dash. The daily toggle and rows appear only when daily is non-empty.
 */
@Composable
fun ChannelWeatherCard(weather: ChannelWeather, modifier: Modifier = Modifier, now: Instant? = null, expandedByDefault: Boolean = false) { var expanded by remember(weather.channelId, expandedByDefault) { mutableStateOf(expandedByDefault) }; var clock by remember { mutableStateOf(Instant.now()) }; LaunchedEffect(now) { while (now == null) { clock = Instant.now(); delay(60_000) } }; val resolvedNow = now ?: clock; val stale = weather.stale(resolvedNow); val uriHandler = LocalUriHandler.current; val colors = when { weather.current.symbol.contains("night") -> listOf(Color(0xFF172344), Color(0xFF394C73)); weather.current.symbol.contains("rain") || weather.current.symbol.contains("sleet") -> listOf(Color(0xFF365B75), Color(0xFF527B8A)); else -> listOf(Color(0xFF195881), Color(0xFF286E8C)) }; Surface(modifier.fillMaxWidth().padding(12.dp), shape = RoundedCornerShape(24.dp), color = Color.Transparent) { BoxWithConstraints(propagateMinConstraints = true) { val narrow = maxWidth < 360.dp; Column(Modifier.fillMaxWidth().background(Brush.verticalGradient(colors)).padding(if(narrow) 12.dp else 24.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text("Владикавказ", color = Color.White, style = MaterialTheme.typography.titleLarge); Text(weatherSymbol(weather.current.symbol), color = Color.White, fontSize = if(narrow)28.sp else 36.sp); Text("${weather.current.temperature.roundToInt()}°C", color = Color.White, fontSize = if(narrow)40.sp else 56.sp); Text(weather.description.ifBlank { "Состояние не указано" }, color = Color.White); Text("Ветер: ${weather.current.wind?.let { "%.1f м/с".format(Locale.ROOT, it) } ?: "—"}", color = Color.White); Text((if(stale) "Данные устарели · " else "Обновлено · ") + weatherClock.format(weather.updatedAt) + " МСК", color = Color.White, style = MaterialTheme.typography.bodySmall); Text(weatherAge(weather.updatedAt, resolvedNow), color = Color.White, style = MaterialTheme.typography.bodySmall); Text("Прогноз на " + weatherClock.format(weather.current.time) + " · МСК", color = Color.White, style = MaterialTheme.typography.bodySmall); if (weather.hourly.isNotEmpty()) { Spacer(Modifier.height(12.dp)); Row(Modifier.fillMaxWidth().background(Color.White.copy(alpha=.1f), RoundedCornerShape(14.dp)).horizontalScroll(rememberScrollState()).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) { weather.hourly.forEach { Column(horizontalAlignment=Alignment.CenterHorizontally){ Text(weatherClock.format(it.time), color=Color.White); Text(weatherSymbol(it.symbol), color=Color.White, fontSize = 22.sp); Text("${it.temperature.roundToInt()}°", color=Color.White); it.precipitation?.let { p -> Text("$p мм", color=Color.White, style=MaterialTheme.typography.labelSmall) } } } } }; if (weather.daily.isNotEmpty()) { TextButton({ expanded = !expanded }, colors= ButtonDefaults.textButtonColors(contentColor=Color.White)) { Text(if(expanded) "Свернуть прогноз" else weatherDaysLabel(weather.daily.size)) }; if(expanded) weather.daily.forEach { d -> Row(Modifier.fillMaxWidth().padding(vertical=6.dp), horizontalArrangement=Arrangement.SpaceBetween, verticalAlignment=Alignment.Top){ Text(d.date.format(DateTimeFormatter.ofPattern("dd.MM")), color=Color.White); Text(weatherSymbol(d.symbol), color=Color.White); Text("${d.low.roundToInt()}° — ${d.high.roundToInt()}°", color=Color.White) } } }; Text("Модельный прогноз, не показания станции", color=Color.White, style=MaterialTheme.typography.labelSmall); FlowRow(horizontalArrangement=Arrangement.Center){ TextButton({ uriHandler.openUri(weather.sourceUrl) }, colors= ButtonDefaults.textButtonColors(contentColor=Color.White)){ Text("Open-Meteo") }; TextButton({ uriHandler.openUri(weather.licenseUrl) }, colors= ButtonDefaults.textButtonColors(contentColor=Color.White)){ Text("CC BY 4.0") } } } } } }

/**
 * Fills the available space, showing the card when a forecast exists and otherwise a centred
 * status message.
 */
@Composable
fun WeatherChannelContent(weather: ChannelWeather?, loading: Boolean, onRefresh: () -> Unit, modifier: Modifier = Modifier, now: Instant? = null) {
    // BoxWithConstraints exposes the viewport's maxHeight, which both children below use as their
    // minimum height, so they fill the screen but can still grow taller.
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Vertical scrolling lets a card taller than the screen, for example with the daily list
        // open, be reached in full.
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The card starts with its daily forecast expanded.
            if (weather != null) ChannelWeatherCard(weather = weather, modifier = Modifier.fillMaxWidth().heightIn(min = this@BoxWithConstraints.maxHeight), now = now, expandedByDefault = true)
            else Column(Modifier.fillMaxWidth().heightIn(min = this@BoxWithConstraints.maxHeight).padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(if(loading) "Загружаем прогноз…" else "Прогноз временно недоступен")
                // The retry button is hidden while loading, so onRefresh is not offered again
                // during a load in progress.
                if (!loading) TextButton(onRefresh) { Text("Повторить") }
            }
        }
    }
}
