/*
 * Calls DeviceApiClient directly on the plain JVM against BackendStub and checks how it maps the
 * backend's answers: returned failure codes, false, HttpException or IllegalStateException.
 */
package vn.meldetor.oxprobox

import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import vn.meldetor.oxprobox.network.ActivateByPhoneResult
import vn.meldetor.oxprobox.network.DeviceApiClient
import vn.meldetor.oxprobox.network.HttpException

/** DeviceApiClient's handling of the backend's codes and statuses, against the stand-in (plain JVM). */
class DeviceApiClientTest {
    /**
     * A fresh id per instance, "T" plus eight uppercase hex characters, keeps tests apart on the
     * shared backend.
     */
    private val box = "T" + UUID.randomUUID().toString().take(8).uppercase()

    private fun registered() = runBlocking { DeviceApiClient.register(box) }

    @Test
    fun refusedActivationCarriesTheApiCode() {
        registered()
        // The refusal comes back as a value carrying the code, not as an exception.
        assertEquals(ActivateByPhoneResult.Failed("40402"), runBlocking { DeviceApiClient.activateByPhone(box, FREE_PHONE) })
    }

    @Test
    fun wrongPasswordIsNotVerified() {
        registered()
        assertFalse(runBlocking { DeviceApiClient.verifyPassword(box, "000000") })
    }

    @Test
    fun statusOfUnknownBoxIsHttp404() {
        // A box never registered gets an HttpException whose code is 404.
        val e = assertThrows(HttpException::class.java) { runBlocking { DeviceApiClient.getStatus(box) } }
        assertEquals(404, e.code)
    }

    @Test
    fun refusedPairingCodeThrows() {
        registered()
        // A wrong password makes pairing-code generation throw rather than return.
        assertThrows(IllegalStateException::class.java) { runBlocking { DeviceApiClient.generatePairingCode(box, "000000") } }
    }
}
