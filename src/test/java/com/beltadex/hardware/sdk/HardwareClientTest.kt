/*
 * Exercises HardwareClient against the hardware service that Host installs under Robolectric:
 * binding, opening channels, the data and event callbacks, capability parsing, sub-session routing
 * and closing. setUp gives each test a fresh service and client, and starts a coroutine that
 * copies every item of client.events into a synchronized list, so tests wait on that list's size
 * with Host.waitUntil. Suspend calls go through onHost, which keeps the main looper running while
 * they finish. Open returns null before bind has returned true, and again after unbind.
 */
package com.beltadex.hardware.sdk

import android.os.Parcel
import com.beltadex.hardware.HwConfig
import com.beltadex.hardware.IHardwareCallback
import com.beltadex.hardware.IHardwareChannel
import com.beltadex.hardware.IHardwareService
import com.beltadex.hardware.sdk.HwEventCode.CAPABILITIES
import com.beltadex.hardware.sdk.HwEventCode.CONNECTED
import com.beltadex.hardware.sdk.HwEventCode.DISCONNECTED
import com.beltadex.hardware.sdk.HwEventCode.ERROR
import com.beltadex.hardware.sdk.protocol.ProtocolId
import com.beltadex.hardware.sdk.protocol.annotations.getFrameData
import com.beltadex.hardware.sdk.protocol.createReadCanFrame
import com.beltadex.hardware.sdk.protocol.createReadRS485Frame
import com.beltadex.hardware.sdk.subsession.RouteSpec
import com.beltadex.hardware.sdk.util.CanWire
import com.beltadex.hardware.sdk.util.toHex
import com.beltadex.hardware.service.HardwareService
import com.beltadex.hardware.service.Host
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HardwareClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: HardwareService
    private lateinit var client: HardwareClient
    /**
     * Session id, event code and message of each event; synchronized because the collector and the
     * test thread both touch it.
     */
    private val events: MutableList<Triple<Int, HwEventCode, String>> = Collections.synchronizedList(mutableListOf())
    /**
     * Eight CAN data bytes that read object 0x6000 sub-index 0; sent to node 1 or 2, they make the
     * node reply with the value stored there.
     */
    private val read6000 = createReadCanFrame(byteArrayOf(0x60, 0x00), 0).getFrameData()

    @Before
    fun setUp() {
        service = Host.installHardwareService(app)
        client = HardwareClient(app)
        // Unconfined runs the collector on this thread up to its first suspension, so it is
        // already collecting before the test body opens a channel.
        CoroutineScope(Dispatchers.Unconfined).launch { client.events.collect { events += it } }
    }

    /**
     * The !! turns a null channel into a NullPointerException, so a test that cannot open fails at
     * once.
     */
    private fun open(uri: String, onData: (Int, ByteArray) -> Unit = { _, _ -> }) =
        onHost { client.open(HwConfig(uri), onData) }!!

    @Test
    fun bindIsTrueOnceConnectedAndFalseWhenRefused() {
        assertTrue(onHost { client.bind() })
        client.unbind()
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        assertNull(onHost { client.open(HwConfig("can://")) })

        // With the component declared unbindable, bindService refuses and a new client's bind
        // returns false.
        shadowOf(app).declareComponentUnbindable(Host.component)
        assertFalse(onHost { HardwareClient(app).bind() })
    }

    @Test
    fun openHandsOnDataEventsAndCapabilities() {
        val cfg = HwConfig("can://?iface=can0&can.envelope=true&can.bitrate=1000000", ProtocolId.RAW, extras = mapOf("maxPacket" to "500"))
        // Writing the config into a Parcel and reading it back must give an equal HwConfig,
        // protocol and extras included.
        val parcel = Parcel.obtain().apply { writeParcelable(cfg, 0); setDataPosition(0) }
        assertEquals(cfg, parcel.readParcelable(HwConfig::class.java.classLoader, HwConfig::class.java))
        assertNull("open before bind", onHost { client.open(cfg) })

        service.can.addNode(1).set(0x6000, 0, 7, 2)
        assertTrue(onHost { client.bind() })
        val data = Collections.synchronizedList(mutableListOf<Pair<Int, ByteArray>>())
        val channel = open(cfg.transportUri) { sid, payload -> data += sid to payload }
        // 0x601 is node 1's request id, 0x600 plus the node; pack wraps id and data into the
        // envelope the channel carries.
        val frame = CanWire.pack(0x601, read6000)
        assertTrue(channel.write(frame, 0, frame.size))
        assertTrue(Host.waitUntil { data.size == 1 })
        val (sid, payload) = data.single()
        val reply = CanWire.tryUnpack(payload)!!
        // The reply comes to onData as one envelope; its id is 0x580 plus node 1, and 4B marks an
        // upload of two bytes, here 07 00.
        assertEquals(0x581, reply.id)
        assertEquals("4B 00 60 00 07 00 00 00", reply.data.toHex())

        assertTrue(Host.waitUntil { events.size == 2 })
        assertEquals(listOf(sid to CONNECTED, sid to CAPABILITIES), events.map { it.first to it.second })
        val caps = client.getCapabilities(sid)!!
        assertEquals("can", caps.transport)
        // Of the uri's query only can.envelope shows up as a feature; iface and bitrate do not.
        assertEquals(mapOf("can.envelope" to true), caps.features)
    }

    @Test
    fun unknownEventCodesReadAsErrorAndMalformedCapabilitiesAreSkipped() {
        var callback: IHardwareCallback? = null
        // Binding now reaches this service, whose open keeps the callback and returns null, so the
        // test can fire events straight into the client.
        shadowOf(app).setComponentNameAndServiceForBindService(Host.component, object : IHardwareService.Stub() {
            override fun open(cfg: HwConfig, cb: IHardwareCallback): IHardwareChannel? = null.also { callback = cb }
            override fun closeAll() {}
        })
        assertTrue(onHost { client.bind() })
        onHost { client.open(HwConfig("can://")) }
        // An event code the client does not know comes out as ERROR.
        callback!!.onEvent(5, 999, "new code")
        // Malformed JSON still gives a CAPABILITIES event, but nothing is stored for session 5, as
        // the null below shows.
        callback!!.onEvent(5, CAPABILITIES.code, "{not json")
        callback!!.onEvent(6, CAPABILITIES.code, """{"features":{"a":true,"b":"yes"}}""")
        assertTrue(Host.waitUntil { events.size == 3 })
        assertEquals(listOf(ERROR, CAPABILITIES, CAPABILITIES), events.map { it.second })
        assertNull(client.getCapabilities(5))
        // Fields missing from the JSON read as null, and a feature that is not a boolean, like
        // "yes", reads as false.
        assertEquals(HardwareClient.Capabilities(null, null, mapOf("a" to true, "b" to false)), client.getCapabilities(6))
    }

    @Test
    fun subSessionsRouteRepliesByCanIdOrRs485SlaveAndTagTheRegister() {
        service.can.addNode(1).set(0x6000, 0, 1, 2)
        service.can.addNode(2).set(0x6000, 0, 2, 2)
        service.rs485.addSlave(3).set(0x10, 0x1234)
        assertTrue(onHost { client.bind() })
        val can = open("can://")
        val serial = open("serial://")
        val got = Collections.synchronizedList(mutableListOf<String>())

        // Routed by the request id 0x601, this handler still gets node 1's 0x581 reply, as the
        // eight unpacked data bytes with a null tag.
        val node1 = client.createSubSession(can, RouteSpec.Can(0x601)) { tag, d -> got += "node1 $tag ${d.toHex()}" }
        // The mask lets both request ids, 0x601 and 0x602, match, so both nodes' replies come
        // here; byte 4 is the value each node returned.
        client.createSubSession(can, RouteSpec.Can(0x600, mask = 0x780)) { _, d -> got += "any ${d[4]}" }
        // A BLE route on a CAN channel gets each reply whole: 15 bytes, the 7-byte envelope header
        // plus 8 data bytes.
        client.createSubSession(can, RouteSpec.Ble("uuid")) { _, d -> got += "ble ${d.size}" }
        val node2 = client.createSubSession(can, RouteSpec.Can(0x602))
        node1.write(read6000)
        node2.write(read6000)
        assertTrue(Host.waitUntil { got.size == 5 })
        // Node 1's reply reaches its own handler, then the masked and BLE ones; node 2's reaches
        // only those two, since its own session has no handler.
        assertEquals(listOf("node1 null 4B 00 60 00 01 00 00 00", "any 1", "ble 15", "any 2", "ble 15"), got)
        // request hands back the reply's raw envelope, here from node 2 with id 0x582.
        assertEquals(0x582, CanWire.tryUnpack(node2.request(read6000, 100)!!)!!.id)

        client.removeSubSession(node1)
        got.clear()
        // A removed session can still write; its reply only reaches the sessions that remain.
        node1.write(read6000)
        assertTrue(Host.waitUntil { got.size == 2 })
        assertEquals(listOf("any 1", "ble 15"), got)

        client.clearSubSessions()
        got.clear()
        // On RS485 the tag is the register address of the request, 00 10, and the data starts with
        // slave 3, function 03, byte count 02 and the value 12 34.
        val slave3 = client.createSubSession(serial, RouteSpec.RS485(3)) { tag, d -> got += "3 ${tag!!.toHex()} ${d.copyOf(5).toHex()}" }
        client.createSubSession(serial, RouteSpec.RS485(4)) { _, _ -> got += "4" }
        slave3.write(getFrameData(createReadRS485Frame(3, byteArrayOf(0x00, 0x10), 1)))
        assertTrue(Host.waitUntil { got.size == 1 })
        assertEquals(listOf("3 00 10 03 03 02 12 34"), got)
        // The frame names slave 9, which does not exist, so no reply comes within 100 ms and
        // request returns null.
        assertNull(slave3.request(getFrameData(createReadRS485Frame(9, byteArrayOf(0x00, 0x10), 1)), 100))
    }

    @Test
    fun closeAllClosesEveryChannel() {
        assertTrue(onHost { client.bind() })
        val can = open("can://")
        val serial = open("serial://")
        // Waiting for both CAPABILITIES events makes sure both channels are open before they are
        // closed.
        assertTrue(Host.waitUntil { events.count { it.second == CAPABILITIES } == 2 })
        client.closeAll()
        assertFalse(can.write(read6000, 0, 8))
        assertFalse(serial.write(read6000, 0, 8))
        assertTrue(Host.waitUntil { events.count { it.second == DISCONNECTED } == 2 })
        // After closeAll no session seen in any event keeps its capabilities.
        events.forEach { assertNull(client.getCapabilities(it.first)) }
    }
}
