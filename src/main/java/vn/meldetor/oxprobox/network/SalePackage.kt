/*
 * Holds a sale package's terms and builds display text for its duration and price.
 */
package vn.meldetor.oxprobox.network

data class SalePackage(
    val name: String,
    val durationMonths: Int,
    val price: Long,
    val features: Set<String> = emptySet()
) {
    /**
     * 24 months gives "2 năm"; 18 months gives "18 tháng".
     */
    val durationText: String get() = if (durationMonths % 12 == 0) "${durationMonths / 12} năm" else "$durationMonths tháng"
    val priceText: String get() = "${"%,d".format(price).replace(',', '.')}đ"
}
