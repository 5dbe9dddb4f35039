package vn.meldetor.oxprobox.voicegreeting

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.result.contract.ActivityResultContracts
import vn.meldetor.oxprobox.filesharing.RECEIVED_FILES_DIR

/**
 * Document picker for greeting audio that starts at the [RECEIVED_FILES_DIR] folder on primary
 * storage, passed to the picker as [DocumentsContract.EXTRA_INITIAL_URI].
 */
class OpenGreetingAudio : ActivityResultContracts.OpenDocument() {

    /**
     * super still applies the MIME types in input, and this only adds the starting folder.
     */
    override fun createIntent(context: Context, input: Array<String>): Intent =
        super.createIntent(context, input).putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri)

    private companion object {
        // The external storage provider names documents as "volume:relative/path". The picker
        // treats EXTRA_INITIAL_URI only as a hint.
        val initialUri: Uri = DocumentsContract.buildDocumentUri(
            "com.android.externalstorage.documents",
            "primary:$RECEIVED_FILES_DIR",
        )
    }
}
