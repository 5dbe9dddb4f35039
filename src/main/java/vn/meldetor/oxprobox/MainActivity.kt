package vn.meldetor.oxprobox

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import vn.meldetor.oxprobox.data.ActivationStore
import vn.meldetor.oxprobox.data.PermissionIntroStore
import vn.meldetor.oxprobox.filesharing.FileShareHost
import vn.meldetor.oxprobox.ui.screens.HomeScreen
import vn.meldetor.oxprobox.ui.screens.PermissionIntroScreen
import vn.meldetor.oxprobox.ui.theme.MeldeTorBoxTheme

/**
 * Launcher: màn giới thiệu quyền ở lần chạy đầu; "Tiếp tục" đánh dấu đã xem rồi hỏi lần lượt các
 * quyền runtime mà màn đó liệt kê. Sau đó là [MeldeTorBoxApp].
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MeldeTorBoxTheme {
                var introShown by remember { mutableStateOf(PermissionIntroStore.isShown(this)) }
                // Background location can only be asked for once fine location is granted.
                val askBackground = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
                val askPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
                    if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        askBackground.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    }
                }
                if (introShown) {
                    MeldeTorBoxApp()
                } else {
                    PermissionIntroScreen(onContinue = {
                        PermissionIntroStore.markShown(this)
                        introShown = true
                        askPermissions.launch(INTRO_PERMISSIONS)
                    })
                }
            }
        }
    }
}

private val INTRO_PERMISSIONS = buildList {
    add(Manifest.permission.ACCESS_FINE_LOCATION)
    add(Manifest.permission.ACCESS_COARSE_LOCATION)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
}.toTypedArray()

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
            deviceId = deviceId,
            activated = isActivated,
            modifier = Modifier.fillMaxSize(),
        )
    }
}
