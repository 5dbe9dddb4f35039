/*
 * Pins the exact texts that SalePackage derives from its months and price, and the transfer
 * strings RegistrationApiClient builds, by comparing fixed inputs with fixed expected outputs.
 */
package vn.meldetor.oxprobox

import org.junit.Assert.assertEquals
import org.junit.Test
import vn.meldetor.oxprobox.network.RegistrationApiClient
import vn.meldetor.oxprobox.network.SalePackage

/** Rules of the sale screens (registration and VIP upgrade): package texts and the folded bank-transfer content. */
class SaleRulesTest {
    @Test
    fun packageShowsWholeYearsAndDottedPrice() {
        assertEquals("2 năm", SalePackage("P", 24, 0).durationText)
        assertEquals("18 tháng", SalePackage("P", 18, 0).durationText)
        assertEquals("1.200.000đ", SalePackage("P", 12, 1_200_000).priceText)
        assertEquals("999đ", SalePackage("P", 12, 999).priceText)
    }

    @Test
    fun transferContentKeepsPlainLettersDigitsAndSingleSpaces() {
        // Leading and doubled spaces collapse, Đ and the accents fold to plain letters, and the
        // dash and "!" are dropped.
        assertEquals(
            "MELDETOR 0912 345 678 OXB1 Goi Dac du 12 thang",
            RegistrationApiClient.transferContent(" 0912  345 678", "OXB1", "Gói Đặc – đủ 12 tháng!"),
        )
    }

    @Test
    fun vipTransferContentIsCutAt50CharactersWithoutTrailingSpace() {
        // The folded text runs past 50 characters; the first 50 end on the space after "12", and
        // dropping that space leaves 49.
        assertEquals(
            "MELDETOR VIP ABCDEF123456 Gia han VIP tron nam 12",
            RegistrationApiClient.vipTransferContent("ABCDEF123456", "Gia hạn VIP trọn năm 12 tháng"),
        )
    }
}
