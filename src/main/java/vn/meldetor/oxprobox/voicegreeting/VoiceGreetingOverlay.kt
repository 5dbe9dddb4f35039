package vn.meldetor.oxprobox.voicegreeting

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vn.meldetor.oxprobox.data.Feature
import vn.meldetor.oxprobox.data.ServiceInfoStore
import vn.meldetor.oxprobox.ui.TopToast

private const val TAG = "VoiceGreetingOverlay"

private const val STOP_ICON_SCALE = 1.6f
private const val STOP_SYMBOL = "■" // ■
private const val COLOR_HELLO = "#FF2E9E44"
private const val COLOR_GOODBYE = "#FFD32F2F"

/**
 * Tap-vs-drag threshold: movement up to this many pixels still counts as a tap rather than a drag.
 */
private const val TAP_MOVE_THRESHOLD_PX = 16

/**
 * 100 dp gives 15.6 sp. Diameters up to 64 dp clamp to 10 sp, and those above about 154 dp clamp
 * to 24 sp.
 */
private const val TEXT_SIZE_RATIO = 0.156f
private const val MIN_TEXT_SIZE_SP = 10f
private const val MAX_TEXT_SIZE_SP = 24f

/** Label text size in sp for a button of [diameterDp], clamped to the allowed range. */
internal fun textSizeForDiameter(diameterDp: Int): Float =
    (diameterDp * TEXT_SIZE_RATIO).coerceIn(MIN_TEXT_SIZE_SP, MAX_TEXT_SIZE_SP)

/**
 * Quản lý các nút nổi phát lời chào. Gồm HAI nút mặc định (LÊN / XUỐNG, xem
 * [GreetingKind]) và các nút tuỳ chỉnh (xem [CustomGreetingButton]) -- tất cả dùng
 * chung cơ chế bật/tắt, kéo thả và lưu vị trí.
 *
 * Mỗi nút có một overlay [android.view.WindowManager] riêng, được đăng ký theo id
 * (kind.prefix hoặc custom id) và lưu vị trí riêng.
 */
object VoiceGreetingOverlay {

    /** Kích thước mặc định (dp) của nút nổi khi mới hiện. */
    private const val DEFAULT_SIZE_DP = DEFAULT_BUTTON_SIZE_DP

    private val windows = mutableMapOf<String, OverlayButtonWindow>()
    private var windowManager: WindowManager? = null
    /** Đã gắn listener đồng bộ trạng thái phát -> chữ trên nút chưa.
     * Chỉ gắn MỘT LẦN dù có nhiều nút. */
    private var playbackListenerRegistered = false

    /** Chữ hiển thị trên nút mặc định theo [GreetingKind]. */
    private fun GreetingKind.labelText(): String = when (this) {
        GreetingKind.HELLO -> "Lên"
        GreetingKind.GOODBYE -> "Xuống"
    }

    private fun GreetingKind.colorHex(): String = when (this) {
        GreetingKind.HELLO -> COLOR_HELLO
        GreetingKind.GOODBYE -> COLOR_GOODBYE
    }

    private val GreetingKind.defaultOffsetDp: Int
        get() = when (this) {
            GreetingKind.HELLO -> 220
            GreetingKind.GOODBYE -> 110
        }

    /** Khoảng cách mặc định (dp) tính từ cạnh PHẢI cho nút tuỳ chỉnh thứ [index],
     *  xếp lần lượt để các nút không đè lên nhau. Chỉ có tác dụng khi nút chưa có
     *  vị trí lưu. Dùng modulo để danh sách dài không tràn ra ngoài màn hình
     *  (sau 8 nút thì bắt đầu vòng lại). */
    private fun defaultOffsetDpForCustom(index: Int): Int {
        val step = 45
        val start = 40
        val count = MAX_CUSTOM_GREETING_BUTTONS
        // Index 0 gives 40 dp and index 7 gives 355 dp. Index 9 wraps to 9 % 8 = 1, giving 85 dp,
        // so it shares a slot with index 1.
        return start + (index % count) * step
    }

    /**
     * Tự bật lại các nút mặc định và nút tuỳ chỉnh đang được lưu là bật -- chỉ khi
     * dịch vụ "VOICE_GREETING" được [ServiceInfoStore.allows] cho phép.
     */
    fun syncFromStore(context: Context) {
        val app = context.applicationContext
        if (!ServiceInfoStore.allows(app, Feature.VOICE_GREETING)) return
        val store = VoiceGreetingStore(app)
        // Store reads run on IO. Each enable switches to Main because it creates and attaches
        // views.
        CoroutineScope(Dispatchers.IO).launch {
            GreetingKind.values().forEach { kind ->
                if (store.overlayEnabledOnce(kind)) {
                    withContext(Dispatchers.Main) { setEnabled(app, kind, enabled = true) }
                }
            }
            // The index counts every custom button in the list, including disabled ones, so each
            // button keeps the same default slot whatever else is enabled.
            store.customButtonsOnce().forEachIndexed { index, button ->
                if (button.overlayEnabled) {
                    withContext(Dispatchers.Main) {
                        setCustomEnabled(app, button, enabled = true, defaultOffsetIndex = index)
                    }
                }
            }
        }
    }

    /** Bật hoặc tắt MỘT nút mặc định (lên hoặc xuống, theo [kind]). Gọi lại với
     * cùng trạng thái không làm gì cả. */
    fun setEnabled(context: Context, kind: GreetingKind, enabled: Boolean) = setEnabledInternal(
        context = context,
        id = kind.prefix,
        enabled = enabled,
        label = kind.labelText(),
        colorHex = kind.colorHex(),
        defaultOffsetDp = kind.defaultOffsetDp,
        uriOnce = { it.uriOnce(kind) },
        loadPositionOnce = { it.loadPositionOnce(kind) },
        savePosition = { store, x, y -> store.savePosition(kind, x, y) }
    )

    /** Bật hoặc tắt MỘT nút TUỲ CHỈNH. [defaultOffsetIndex] chỉ dùng để tính vị trí
     * mặc định khi nút chưa có vị trí lưu -- truyền vị trí của nút trong danh sách
     * để các nút không chồng lên nhau. Vị trí đã lưu luôn được áp sau đó. */
    fun setCustomEnabled(context: Context, button: CustomGreetingButton, enabled: Boolean, defaultOffsetIndex: Int = 0) = setEnabledInternal(
        context = context,
        id = button.id,
        enabled = enabled,
        label = button.label,
        colorHex = button.colorHex,
        defaultOffsetDp = defaultOffsetDpForCustom(defaultOffsetIndex),
        uriOnce = { it.customUriOnce(button.id) },
        loadPositionOnce = { it.loadCustomPositionOnce(button.id) },
        savePosition = { store, x, y -> store.saveCustomPosition(button.id, x, y) }
    )

    /** Thân chung của [setEnabled] và [setCustomEnabled]; mỗi nút tự cung cấp
     * lambda đọc/lưu riêng (uri, vị trí) theo key của mình. */
    private fun setEnabledInternal(
        context: Context,
        id: String,
        enabled: Boolean,
        label: String,
        colorHex: String,
        defaultOffsetDp: Int,
        uriOnce: suspend (VoiceGreetingStore) -> String?,
        loadPositionOnce: suspend (VoiceGreetingStore) -> Pair<Int, Int>?,
        savePosition: suspend (VoiceGreetingStore, Int, Int) -> Unit
    ) {
        // Disabling skips the overlay permission check, so a button can always be removed even
        // after the permission is revoked.
        if (!enabled) {
            hideButton(id)
            return
        }
        // An id that is already shown is a no-op, which keeps repeated enable calls from stacking
        // duplicate windows.
        if (id in windows) return
        if (!Settings.canDrawOverlays(context)) return
        val app = context.applicationContext

        val wm = windowManager ?: (app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).also {
            windowManager = it
        }

        ensurePlaybackListenerRegistered()

        val store = VoiceGreetingStore(app)
        showButton(app, wm, store, id, label, colorHex, defaultOffsetDp, uriOnce, loadPositionOnce, savePosition)
        CoroutineScope(Dispatchers.IO).launch {
            val size = store.buttonSizeOnce()
            // The window may be gone by the time the stored size arrives. In that case nothing is
            // resized; a later show reads the size again.
            withContext(Dispatchers.Main) { windows[id]?.let { applySize(id, it, size) } }
        }
    }

    /** Gắn một lần listener toàn cục để chữ trên mọi nút khớp với
     * [VoiceGreetingPlayer] (bất kể nút nào đang phát). */
    private fun ensurePlaybackListenerRegistered() {
        if (playbackListenerRegistered) return
        // The flag is set before registering. The immediate update then syncs labels with anything
        // already playing.
        playbackListenerRegistered = true
        VoiceGreetingPlayer.onPlayingChanged = { ownerId -> updateButtonPlayingState(ownerId) }
        updateButtonPlayingState(VoiceGreetingPlayer.currentlyPlaying())
    }

    /** Gỡ TẤT CẢ nút (mặc định + tuỳ chỉnh). */
    fun hideAll() {
        // The keys are copied first because hideButton removes entries from the map while it is
        // being iterated.
        windows.keys.toList().forEach { hideButton(it) }
    }

    /** Gỡ MỘT nút (theo id) khỏi màn hình, không động tới các nút khác. Giải phóng
     * WindowManager + tắt luôn playback listener khi là nút cuối cùng. */
    private fun hideButton(id: String) {
        val wm = windowManager ?: return
        val entry = windows.remove(id) ?: return
        runCatching { wm.removeView(entry.view) }
        // When the last button goes, the cached WindowManager and the player callback are dropped
        // and the flag is reset. The next enable then registers everything again.
        if (windows.isEmpty()) {
            windowManager = null
            VoiceGreetingPlayer.onPlayingChanged = null
            playbackListenerRegistered = false
        }
    }

    /** Đổi kích thước (dp) của TẤT CẢ nút đang hiện. */
    fun updateSize(sizeDp: Int) {
        windows.forEach { (id, entry) -> applySize(id, entry, sizeDp) }
    }

    /** Áp một kích thước [sizeDp] riêng cho MỘT nút ([id]), không động tới các nút
     * khác. Vị trí (layoutParams.x/y) giữ nguyên, chỉ đổi độ dài cạnh. */
    private fun applySize(id: String, entry: OverlayButtonWindow, sizeDp: Int) {
        val wm = windowManager ?: return
        entry.sizeDp = sizeDp
        val ctx = entry.view.context
        val px = dpToPx(ctx, sizeDp)
        entry.params.width = px
        entry.params.height = px
        // The call is wrapped because the view may already have been removed from the window.
        runCatching { wm.updateViewLayout(entry.view, entry.params) }
        // Cỡ chữ cập nhật theo kích thước mới, kể cả khi nút đang ở dạng dấu vuông.
        applyTextSize(entry, isActive = VoiceGreetingPlayer.currentlyPlaying() == id)
    }

    /** Đặt cỡ chữ cho [entry] theo kích thước của CHÍNH nút đó. Dấu vuông (đang
     * phát) to gấp 1.6 lần cỡ chữ thường. */
    private fun applyTextSize(entry: OverlayButtonWindow, isActive: Boolean) {
        val baseSize = textSizeForDiameter(entry.sizeDp)
        val targetSize = if (isActive) baseSize * STOP_ICON_SCALE else baseSize
        entry.view.setTextSize(targetSize)
    }

    /** Nút đang phát ([playingId]) hiện dấu vuông, các nút còn lại hiện lại chữ
     * riêng của mình. */
    private fun updateButtonPlayingState(playingId: String?) {
        windows.forEach { (id, entry) ->
            val isActive = id == playingId
            // Only the button whose id matches the current owner shows the square. A null owner
            // restores every label.
            entry.view.text = if (isActive) STOP_SYMBOL else entry.label
            applyTextSize(entry, isActive)
        }
    }

    /** Tạo nút tròn màu [colorHex], đặt ở vị trí mặc định gần góc phải-dưới rồi
     * chuyển sang vị trí lưu riêng ([loadPositionOnce]) nếu có, kéo được. Lưu vị trí
     * qua [savePosition] khi thả. Mỗi nút đăng ký vào [windows] theo [id] riêng. */
    private fun showButton(
        context: Context,
        wm: WindowManager,
        store: VoiceGreetingStore,
        id: String,
        label: String,
        colorHex: String,
        defaultOffsetDp: Int,
        uriOnce: suspend (VoiceGreetingStore) -> String?,
        loadPositionOnce: suspend (VoiceGreetingStore) -> Pair<Int, Int>?,
        savePosition: suspend (VoiceGreetingStore, Int, Int) -> Unit
    ) {
        val metrics = context.resources.displayMetrics
        // At density 3 with an offset of 220 dp, the offset is 660 px. On a 1080 px wide screen
        // that gives x = 420. Clamping at 0 keeps the button on narrow screens.
        val defaultX = (metrics.widthPixels - dpToPx(context, defaultOffsetDp)).coerceAtLeast(0)
        val defaultY = (metrics.heightPixels - dpToPx(context, 160)).coerceAtLeast(0)

        val sizePx = dpToPx(context, DEFAULT_SIZE_DP)
        val params =
            WindowManager.LayoutParams(
                sizePx,
                sizePx,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
            ).apply {
                // With START|TOP gravity, x and y are offsets from the top-left corner. This
                // matches the stored positions and the drag arithmetic.
                gravity = Gravity.START or Gravity.TOP
                x = defaultX
                y = defaultY
            }

        // Nền tròn theo màu riêng của nút.
        val background =
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor(colorHex))
            }

        val button = buildButton(context, label, background)

        try {
            wm.addView(button, params)
        } catch (e: Exception) {
            // Bỏ qua riêng nút này; các nút khác không bị ảnh hưởng.
            Log.w(TAG, "Không tạo được overlay cho $id dù đã có quyền SYSTEM_ALERT_WINDOW", e)
            return
        }

        // The button is registered only after addView succeeds. A failed add leaves no entry, so a
        // later enable call tries again instead of being swallowed by the id check.
        windows[id] = OverlayButtonWindow(button, params, DEFAULT_SIZE_DP, label)

        attachDragAndTap(button, wm, params,
            savePosition = { x, y -> savePosition(store, x, y) },
            onTap = { onButtonTap(context, store, id, uriOnce) }
        )

        // Khôi phục vị trí đã lưu (nếu có) cho riêng nút này.
        CoroutineScope(Dispatchers.IO).launch {
            val saved = loadPositionOnce(store) ?: return@launch
            withContext(Dispatchers.Main) {
                // The window for this id may have been hidden, or hidden and shown again, while
                // the position was loading. Only the same view instance gets moved, so a stale
                // load never repositions a newer button.
                if (windows[id]?.view !== button) return@withContext
                params.x = saved.first
                params.y = saved.second
                runCatching { wm.updateViewLayout(button, params) }
            }
        }
    }

    /** Tạo [TextView] chữ trắng đậm, nền [background], dùng chung cho mọi nút. */
    private fun buildButton(context: Context, label: String, background: GradientDrawable): TextView =
        TextView(context).apply {
            text = label
            setTextColor(Color.WHITE)
            // Cỡ chữ ban đầu theo kích thước mặc định; [applyTextSize] cập nhật lại
            // khi kích thước nút thay đổi.
            setTextSize(textSizeForDiameter(DEFAULT_SIZE_DP))
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            // Padding để chữ không chạm mép nút.
            val pad = dpToPx(context, 6)
            setPadding(pad, pad, pad, pad)
            setBackground(background)
        }

    /** Khi chạm nút [id]: lấy âm thanh riêng của chính nút đó rồi play/stop qua
     * [VoiceGreetingPlayer]. Hiện toast nếu chưa có âm thanh hoặc không phát được. */
    private fun onButtonTap(
        context: Context,
        store: VoiceGreetingStore,
        id: String,
        uriOnce: suspend (VoiceGreetingStore) -> String?
    ) {
        // The sound uri is read on every tap, so a newly chosen file takes effect without showing
        // the button again.
        CoroutineScope(Dispatchers.IO).launch {
            val uri = uriOnce(store)
            withContext(Dispatchers.Main) {
                if (uri == null) {
                    TopToast.show(context, "Chưa cấu hình âm thanh, vào Cài đặt để chọn file")
                    return@withContext
                }
                // The player is keyed by the same id used in windows. This lets
                // updateButtonPlayingState match the playing owner to its button.
                VoiceGreetingPlayer.toggle(context, id, uri) {
                    TopToast.show(context, "Không phát được file âm thanh, vui lòng chọn lại trong Cài đặt")
                }
            }
        }
    }

    /**
     * Bấm thì phát/dừng, kéo thì đổi vị trí và tự lưu khi thả tay.
     */
    private fun attachDragAndTap(
        button: View,
        wm: WindowManager,
        params: WindowManager.LayoutParams,
        savePosition: suspend (Int, Int) -> Unit,
        onTap: () -> Unit
    ) {
        var downX = 0f
        var downY = 0f
        var startX = 0
        var startY = 0
        var dragging = false

        button.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    startX = params.x
                    startY = params.y
                    dragging = false
                    // Returning true on DOWN is required to keep receiving the MOVE and UP events
                    // for this gesture.
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    // Movement is measured as |dx| + |dy| in raw pixels. Up to 16 counts as a tap.
                    // For example, dx = 10 and dy = 7 give 17, so it becomes a drag.
                    if (!dragging && (kotlin.math.abs(dx) + kotlin.math.abs(dy)) > TAP_MOVE_THRESHOLD_PX) {
                        dragging = true
                    }
                    if (dragging) {
                        params.x = (startX + dx).toInt()
                        params.y = (startY + dy).toInt()
                        runCatching { wm.updateViewLayout(button, params) }
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    if (dragging) {
                        // The position is read from params at release, after the last MOVE has
                        // been applied, and is saved off the main thread.
                        CoroutineScope(Dispatchers.IO).launch { savePosition(params.x, params.y) }
                    } else {
                        v.performClick()
                        onTap()
                    }
                    true
                }
                // A cancelled gesture neither taps nor saves. The window stays where the last MOVE
                // put it, but that position is not persisted.
                MotionEvent.ACTION_CANCEL -> true
                else -> false
            }
        }
    }

    /**
     * The result is truncated toward zero. For example, 6 dp at density 2.625 is 15.75, which
     * becomes 15 px.
     */
    private fun dpToPx(context: Context, dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics)
            .toInt()
}
