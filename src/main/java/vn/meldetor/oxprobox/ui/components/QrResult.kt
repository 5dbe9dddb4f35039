package vn.meldetor.oxprobox.ui.components

import android.graphics.Bitmap
import vn.meldetor.oxprobox.network.BankAccount
import vn.meldetor.oxprobox.network.SalePackage

// ============ Data class for QR result ============
data class QrResult(
    val bitmap: Bitmap?,
    val content: String,
    val pkg: SalePackage,
    val account: BankAccount
)
