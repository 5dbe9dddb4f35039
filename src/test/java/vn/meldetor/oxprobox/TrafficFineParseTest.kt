/*
 * Feeds TrafficFineApiClient.parseData hand-written JSON and compares whole TrafficFineData
 * values, so every field's fallback is checked at once.
 */
package vn.meldetor.oxprobox

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import vn.meldetor.oxprobox.network.TrafficFineApiClient
import vn.meldetor.oxprobox.network.TrafficFineData
import vn.meldetor.oxprobox.network.TrafficViolation

/** How a traffic fine lookup's data is read, on the plain JVM. */
class TrafficFineParseTest {
    @Test
    fun missingPartsReadAsNoViolationsNullsAndZeros() {
        assertEquals(TrafficFineData(null, 0, 0, 0, emptyList(), null), TrafficFineApiClient.parseData(JSONObject()))

        // Expected: a blank plate and JSON nulls read as null, missing counts as 0, list entries
        // that are not objects are skipped, and an empty location reads as null.
        val data = JSONObject(
            """{"displayPlate": "  ", "violationCount": 2, "checkedAt": null,
               "violations": [7, "text", null, {"time": "10:15", "location": "", "behavior": null, "status": "Chưa xử phạt"}]}""",
        )
        assertEquals(
            TrafficFineData(null, 2, 0, 0, listOf(TrafficViolation("10:15", null, null, "Chưa xử phạt", null, null, null, null)), null),
            TrafficFineApiClient.parseData(data),
        )
    }
}
