package vn.meldetor.oxprobox

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import vn.meldetor.oxprobox.data.ActivationStore
import vn.meldetor.oxprobox.filesharing.FileShareHost
import vn.meldetor.oxprobox.ui.screens.HomeScreen

/** Màn hình gốc: HomeScreen, phía trên là lớp chia sẻ file */
@Composable
fun MeldeTorBoxApp() {
    val context = LocalContext.current
    // remember keeps the device id and store across recompositions instead of rebuilding them each
    // time.
    val deviceId = remember { DeviceConfig.deviceId(context) }
    val activationStore = remember { ActivationStore(context) }
    // Starts as false, so the share layer treats the device as not activated until the store
    // emits.
    val isActivated by activationStore.isActivated.collectAsState(initial = false)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        HomeScreen(modifier = Modifier.fillMaxSize())
        // Declared after HomeScreen, so it is drawn above it inside the Box.
        FileShareHost(
            deviceCode = deviceId,
            isActivated = isActivated,
            modifier = Modifier.fillMaxSize(),
        )
    }
}
