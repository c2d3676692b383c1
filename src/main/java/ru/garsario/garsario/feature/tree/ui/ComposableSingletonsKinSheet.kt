package ru.garsario.garsario.feature.tree.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.garsario.garsario.ui.icons.XionIcons
import ru.garsario.garsario.ui.motion.Icon

/**
 * Shared composable lambdas for file KinSheet.kt.
 */
internal object ComposableSingletonsKinSheetKt {
  /**
   * Lambda-1 for file KinSheet.kt.
   */
  internal val lambda1302716769: @Composable () -> Unit = {
    Icon(
      imageVector = XionIcons.check,
      contentDescription = null,
      modifier = Modifier.`size`(18.dp)
    )
  }

  /**
   * Lambda-2 for file KinSheet.kt.
   */
  internal val lambda_minus407824708: @Composable RowScope.() -> Unit =
      {
    Icon(
      imageVector = XionIcons.event,
      contentDescription = null,
      modifier = Modifier.`size`(18.dp)
    )
    Spacer(modifier =
        Modifier.`width`(6.dp))
    Text("Дата")
  }

  /**
   * Lambda-3 for file KinSheet.kt.
   */
  internal val lambda_2032903781: @Composable RowScope.() -> Unit =
      {
    Icon(
      imageVector = XionIcons.calendarViewMonth,
      contentDescription = null,
      modifier = Modifier.`size`(18.dp)
    )
    Spacer(modifier =
        Modifier.`width`(6.dp))
    Text("Год")
  }

  /**
   * Lambda-4 for file KinSheet.kt.
   */
  internal val lambda_minus242433638: @Composable () -> Unit =
      {
    Text("Видимость для других")
  }

  /**
   * Lambda-5 for file KinSheet.kt.
   */
  internal val lambda_minus1517357284: @Composable () -> Unit =
      {
    Icon(
      imageVector = XionIcons.visibilityOutlined,
      contentDescription = null
    )
  }

  /**
   * Lambda-6 for file KinSheet.kt.
   */
  internal val lambda983766259: @Composable () -> Unit = {
    Icon(
      imageVector = XionIcons.check,
      contentDescription = "Выбрано"
    )
  }
}
