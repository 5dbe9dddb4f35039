/*
 * Builds ServiceInfo and VipInfo values by hand, or once from backend JSON, and asserts when
 * isActiveNow and allows answer yes. The helper gives a service that is flagged active, expires in
 * 30 days and lists VOICE_GREETING and TRAFFIC_FINE, so each case changes a single field from that
 * baseline.
 */
package vn.meldetor.oxprobox

import java.time.LocalDateTime
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import vn.meldetor.oxprobox.data.Feature.TRAFFIC_FINE
import vn.meldetor.oxprobox.data.Feature.VOICE_GREETING
import vn.meldetor.oxprobox.data.ServiceInfo
import vn.meldetor.oxprobox.data.VipInfo

/** Rules behind feature gating and the device info status cards: when a service and its features count. */
class ServiceInfoRulesTest {
    private val future = LocalDateTime.now().plusDays(30).toString()
    private val past = LocalDateTime.now().minusDays(1).toString()

    private fun service(expiresAt: String? = future, active: Boolean = true, vip: VipInfo? = null) =
        ServiceInfo("Gói", expiresAt, active, setOf(VOICE_GREETING, TRAFFIC_FINE), vip)

    @Test
    fun serviceIsActiveWhileFlaggedAndNotExpired() {
        assertTrue(service().isActiveNow())
        assertFalse(service(active = false).isActiveNow())
        assertFalse(service(expiresAt = past).isActiveNow())
        assertFalse(service(expiresAt = null).isActiveNow())
        assertTrue(service(expiresAt = "31/12/2030").isActiveNow()) // an unparsable date counts as still valid
        // The backend's JSON null is no date, not the text "null".
        assertFalse(ServiceInfo.fromJson(JSONObject("""{"active":true,"expiresAt":null,"features":[]}""")).isActiveNow())
    }

    @Test
    fun featureNeedsActiveServiceListingItAndActiveVipWhenVipListsIt() {
        assertTrue(service().allows(VOICE_GREETING))
        // PARKING is missing from the service's feature set, so it is refused even though the
        // service itself is active.
        assertFalse(service().allows("PARKING"))
        assertFalse(service(expiresAt = past).allows(VOICE_GREETING))
        val expiredVip = VipInfo("VIP", past, true, setOf(TRAFFIC_FINE))
        // The main service lists TRAFFIC_FINE and is active, yet the expired VIP block that also
        // lists it refuses it. VOICE_GREETING, which the VIP does not list, stays allowed.
        assertFalse(service(vip = expiredVip).allows(TRAFFIC_FINE))
        assertTrue(service(vip = expiredVip).allows(VOICE_GREETING))
        assertTrue(service(vip = expiredVip.copy(expiresAt = future)).allows(TRAFFIC_FINE))
        assertFalse(service(vip = expiredVip.copy(expiresAt = future, active = false)).allows(TRAFFIC_FINE))
    }
}
