package vn.meldetor.oxprobox.filesharing

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Phát sự kiện file-sharing từ FCM sang UI.
 * Giữ lại 8 sự kiện gần nhất (replay = 8), để sự kiện phát khi chưa có ai lắng nghe (như FileReady đến
 * trong lúc phản hồi chấp thuận còn đang gửi) vẫn tới được người lắng nghe sau đó.
 */
object FileShareEventBus {
    /**
     * With 8 extra buffer slots, tryEmit succeeds while subscribers lag. Once the buffer is full,
     * tryEmit returns false.
     */
    private val _events = MutableSharedFlow<FileShareEvent>(replay = 8, extraBufferCapacity = 8)
    val events: SharedFlow<FileShareEvent> = _events.asSharedFlow()

    /** Lời mời file-sharing đang chờ người dùng phản hồi (null nếu không có). */
    private val _pendingRequest = MutableStateFlow<PendingFileShareRequest?>(null)
    val pendingRequest: StateFlow<PendingFileShareRequest?> = _pendingRequest.asStateFlow()

    fun emit(event: FileShareEvent) {
        // The tryEmit result is ignored, so an event rejected by a full buffer is silently lost.
        _events.tryEmit(event)
    }

    fun setPendingRequest(request: PendingFileShareRequest?) {
        // StateFlow skips the update when the new value equals the current one.
        _pendingRequest.value = request
    }
}
