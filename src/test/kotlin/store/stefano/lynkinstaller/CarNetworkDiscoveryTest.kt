/*
 * Tests CarNetworkDiscovery.discover where CarStandIn can bind both namespace addresses: the
 * gateway must be found by the gateway method, a non-gateway car only by the subnet scan, and an
 * unused port must give null.
 */
package store.stefano.lynkinstaller

import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import store.stefano.lynkinstaller.network.CarNetworkDiscovery
import store.stefano.lynkinstaller.network.CarNetworkDiscovery.DiscoveryResult
import store.stefano.lynkinstaller.network.CarNetworkDiscovery.DiscoveryResult.Method

/** Runs inside the namespace of stubs/carnet.sh: gateway 10.77.0.1, a second car address 10.77.0.9. */
class CarNetworkDiscoveryTest {

    @Test
    fun `the car is found at the gateway`() {
        StandIns.car().use { car ->
            assertEquals(DiscoveryResult("10.77.0.1", Method.GATEWAY), CarNetworkDiscovery().discover(car.port))
        }
    }

    @Test
    fun `the subnet scan finds a car that is not the gateway`() {
        StandIns.car("10.77.0.9").use { car ->
            assertEquals(DiscoveryResult("10.77.0.9", Method.SUBNET_SCAN), CarNetworkDiscovery().discover(car.port))
        }
    }

    @Test
    fun `nothing is found when no car listens`() {
        // Binding port 0 and closing at once yields a free port that nothing listens on when
        // discover runs.
        val port = ServerSocket(0).use { it.localPort }
        assertNull(CarNetworkDiscovery().discover(port))
    }
}
