package vn.meldetor.oxprobox.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Activation Dialog: phone number field label and leading icon
// Named apart from the classes the Compose compiler generates for the files of the same name.
internal object ActivationDialogSingletons {
  internal val phoneLabel: @Composable () -> Unit = {
      Text(text = "Số điện thoại", fontSize = 16.sp)
    }

  /**
   * contentDescription is null, so accessibility services skip this icon and the field label
   * carries the spoken meaning.
   */
  internal val phoneIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Outlined.Phone, contentDescription = null)
    }
}

// File Share Request Dialog: reject and accept button labels
internal object FileShareRequestDialogSingletons {
  /**
   * The RowScope receiver fits slots that place their content in a Row, such as button content.
   */
  internal val declineLabel: @Composable RowScope.() -> Unit = {
      Text(text = "Từ chối")
    }

  internal val acceptLabel: @Composable RowScope.() -> Unit = {
      Text(text = "Đồng ý")
    }
}
