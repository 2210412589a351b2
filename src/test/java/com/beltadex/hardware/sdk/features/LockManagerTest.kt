/*
 * Runs the CAN and RS485 lock managers against the nodes and slaves of the service Host installs,
 * checking dock discovery, the key and lock changes reported while polling, and the values the
 * controls write. Managers made by initManager stay in the static ISCSLockManagers list, so
 * tearDown releases each one and clears the list before the next test. Reports are checked as
 * Recorder lines and controls through each node's written list; on CAN the writes are there as
 * soon as the calls return, while on RS485 the test waits because they queue behind the polls.
 */
package com.beltadex.hardware.sdk.features

import com.beltadex.hardware.sdk.Recorder
import com.beltadex.hardware.sdk.features.entity.KeyBean
import com.beltadex.hardware.sdk.features.iscs_lock.ISCSLockManager
import com.beltadex.hardware.sdk.features.iscs_lock.can.CANLockManager
import com.beltadex.hardware.sdk.features.iscs_lock.rs485.RS485LockManager
import com.beltadex.hardware.sdk.features.util.controlCharge
import com.beltadex.hardware.sdk.features.util.controlChargeByKeyIds
import com.beltadex.hardware.sdk.features.util.controlLock
import com.beltadex.hardware.sdk.features.util.controlLockByKeyIds
import com.beltadex.hardware.sdk.protocol.assertThrows
import com.beltadex.hardware.service.CanBus
import com.beltadex.hardware.service.HardwareService
import com.beltadex.hardware.service.Host
import java.security.InvalidParameterException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val rec = Recorder()
    private lateinit var service: HardwareService
    /**
     * Where every CAN control below lands: object 0x6011, sub-index 0.
     */
    private val control = 0x6011 to 0

    @Before
    fun setUp() {
        service = Host.installHardwareService(app)
    }

    @After
    fun tearDown() {
        // toList copies the list before releasing, and runCatching keeps one failing release from
        // stopping the others.
        ISCSLockManager.ISCSLockManagers.toList().forEach { runCatching { it.release() } }
        ISCSLockManager.ISCSLockManagers.clear()
    }

    private fun start(type: ConnectType, uri: String = "") =
        ISCSLockManager.initManager(app, type, uri).setOnDeviceChangeListener(rec).init(rec)

    /** Node 1 a key dock with key 0 in, node 2 a lock dock with lock 2 in. */
    private fun canCabinet(): Pair<CanBus.Node, CanBus.Node> {
        // Type 0 in 0x6000 is found as a key dock; bit 0 of 0x6010 puts key 0 in with the RFID in
        // 0x6020, and 0x6024 holds the RFID key 1 reports once it is in.
        val keys = service.can.addNode(1).apply {
            set(0x6000, 0, 0, 2); set(0x6010, 0, 0x0001, 2)
            set(0x6020, 0, 0x1A2B3C4D, 4); set(0x6024, 0, 0x01020304, 4)
        }
        // Type 1 makes a lock dock; 0x04 in 0x6010 is bit 2, lock 2, whose RFID sits in 0x6020
        // sub-index 2.
        val locks = service.can.addNode(2).apply {
            set(0x6000, 0, 1, 2); set(0x6010, 0, 0x04, 1); set(0x6020, 2, 0x55667788, 4)
        }
        return keys to locks
    }

    @Test
    fun initManagerMakesAManagerPerBusAndRejectsNone() {
        val rs485 = ISCSLockManager.initManager(app, ConnectType.RS485)
        val can = ISCSLockManager.initManager(app, ConnectType.CAN, "can://?iface=can1")
        assertTrue(rs485 is RS485LockManager && can is CANLockManager)
        // Each call adds its manager to the shared list, in call order.
        assertEquals(listOf(rs485, can), ISCSLockManager.getISCSLockManagers())
        // NONE names no bus, so no manager is made and InvalidParameterException is thrown.
        assertThrows<InvalidParameterException> { ISCSLockManager.initManager(app, ConnectType.NONE) }
    }

    @Test
    fun canStartUpFindsTheDocksAndReportsTheServiceEvents() {
        canCabinet()
        val m = start(ConnectType.CAN)
        rec.waitFor("complete")
        rec.waitFor("status CONNECTED")
        rec.waitFor("status CAPABILITIES")
        // Docks are listed as id, column, row and bus; the lock dock at node 2 lands in row 1.
        assertEquals(listOf("1 0 0 CAN"), m.keyDockList.map { "${it.dockId} ${it.col} ${it.row} ${it.connectType}" })
        assertEquals(listOf("2 0 1 CAN"), m.lockDockList.map { "${it.dockId} ${it.col} ${it.row} ${it.connectType}" })
    }

    @Test
    fun canStatusReportsAKeyOrLockPutInWithItsRfidAndOneTakenOutAtOnce() {
        val (keys, locks) = canCabinet()
        start(ConnectType.CAN)
        rec.waitFor("key 1/0 true false 1A2B3C4D")
        rec.waitFor("lock 2/2 true 55667788")
        // 0x0300 reports key 0 out with an empty RFID and key 1 in and charging, with 0x6024's
        // RFID.
        keys.set(0x6010, 0, 0x0300, 2)
        rec.waitFor("key 1/0 false false ")
        rec.waitFor("key 1/1 true true 01020304")
        locks.set(0x6010, 0, 0, 1)
        rec.waitFor("lock 2/2 false ")
    }

    @Test
    fun canControlsWriteMaskAndCommandToTheDock() {
        val (keys, locks) = canCabinet()
        val m = start(ConnectType.CAN)
        rec.waitFor("key 1/0 true false 1A2B3C4D")
        rec.waitFor("lock 2/2 true 55667788")
        val keyDock = m.keyDockList.single()
        val lockDock = m.lockDockList.single()
        // Value = command (0x00 open, 0xFF close; charging the other way round) + mask << 8.
        m.controlLockBeanLock(lockDock.lockList[2], true)
        // Closing the whole dock masks locks 0 to 4, 0x1F, giving 0x1FFF.
        m.controlLockDockBeanLock(lockDock, false)
        // Ids 1 and 3 give mask 0x0A; id 7 lies past the five locks and adds nothing, so 0x0A00.
        m.controlLockDockBeanLockByLockIds(lockDock, true, listOf(1, 3, 7))
        // No waiting is needed: on CAN the values are written when the calls return.
        assertEquals(listOf(0x0400, 0x1FFF, 0x0A00).map { control to it }, locks.written)
        // Each key has its own bits, here key 0 locks with 0x01 and charges with 0x02, key 1 with
        // 0x10 and 0x20; so closing key 1 gives 0x10FF and charging key 0, command 0xFF, gives
        // 0x02FF.
        m.controlKeyBeanLock(keyDock.keyList[1], false)
        m.controlKeyBeanCharge(keyDock.keyList[0], true)
        // Opening the key dock masks both lock bits, 0x11; stopping its charge masks both charge
        // bits, 0x22, with command 0x00.
        m.controlKeyDockBeanLock(keyDock, true)
        m.controlKeyDockBeanLockByKeyIds(keyDock, false, listOf(1))
        m.controlKeyDockBeanCharge(keyDock, false)
        m.controlKeyDockBeanChargeByKeyIds(keyDock, true, listOf(0))
        assertEquals(listOf(0x10FF, 0x02FF, 0x1100, 0x10FF, 0x2200, 0x02FF).map { control to it }, keys.written)
    }

    @Test
    fun beanControlsReachTheManagersOfTheirConnectType() {
        val (keys, _) = canCabinet()
        val can = start(ConnectType.CAN)
        ISCSLockManager.initManager(app, ConnectType.RS485)
        rec.waitFor("key 1/0 true false 1A2B3C4D")
        val keyDock = can.keyDockList.single()
        keyDock.keyList[0].controlLock(true)
        keyDock.controlLock(false)
        // This bean names the RS485 manager, so nothing reaches the CAN node and written keeps
        // only the two CAN writes.
        KeyBean().apply { dockId = 1; keyId = 0; connectType = ConnectType.RS485 }.controlLock(true)
        assertEquals(listOf(control to 0x0100, control to 0x11FF), keys.written)
        // A bean left with its default fields reaches no manager and throws.
        assertThrows<InvalidParameterException> { KeyBean().controlCharge(true) }
        assertThrows<InvalidParameterException> { keyDock.apply { connectType = ConnectType.NONE }.controlLock(true) }
    }

    @Test
    fun releaseDetachesClosesUnbindsAndStopsPolling() {
        val (keys, _) = canCabinet()
        val m = start(ConnectType.CAN)
        rec.waitFor("key 1/0 true false 1A2B3C4D")
        val keyDock = m.keyDockList.single()
        m.release()
        assertTrue(m.keyDockList.isEmpty() && m.lockDockList.isEmpty())
        // release also drops each dock's sub-session.
        assertNull(keyDock.subSession)
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        // A key change after release must not be reported; the log keeps only the key line from
        // before.
        keys.set(0x6010, 0, 0x0100, 2)
        Host.waitUntil(1_500) { false }
        assertEquals(listOf("key 1/0 true false 1A2B3C4D"), rec.log.filter { it.startsWith("key") })
    }

    @Test
    fun aRefusedBindOrAnUnknownTransportReachesOnError() {
        // A usb uri names no transport the service opens, so onError gets the open failure rather
        // than a bind failure.
        start(ConnectType.CAN, "usb://?dev=0")
        rec.waitFor("error open channel failed")
        shadowOf(app).declareComponentUnbindable(Host.component)
        // With the service unbindable the bind itself fails, and onError gets that message on
        // RS485 as well.
        start(ConnectType.RS485)
        rec.waitFor("error can service bind failed")
    }

    @Test
    fun rs485StartUpStatusAndControls() {
        // Each slot has four registers from 0x20, slot n at 0x20 + 4n; the words 4D3C 2B1A read
        // back reversed as RFID 1A2B3C4D, and lock 2's words at 0x28 as 55667788.
        val keys = service.rs485.addSlave(1).apply { set(0x00, 0x0000); set(0x10, 0x0001); set(0x20, 0x4D3C, 0x2B1A, 0, 0) }
        val locks = service.rs485.addSlave(2).apply { set(0x00, 0x0001); set(0x10, 0x0004); set(0x28, 0x8877, 0x6655, 0, 0) }
        val m = start(ConnectType.RS485)
        // Addresses 3..22 stay silent: the scan waits out each of them.
        rec.waitFor("complete", 30_000)
        // CONNECTED comes before complete, so it is checked without waiting.
        assertTrue("status CONNECTED" in rec.log)
        assertEquals(listOf("1 RS485"), m.keyDockList.map { "${it.dockId} ${it.connectType}" })
        assertEquals(listOf("2 RS485"), m.lockDockList.map { "${it.dockId} ${it.connectType}" })
        rec.waitFor("key 1/0 true false 1A2B3C4D")
        rec.waitFor("lock 2/2 true 55667788")
        keys.set(0x10, 0x0100)
        // On RS485 key 0 keeps its RFID when taken out, and key 1 reads 0 since its registers were
        // never set.
        rec.waitFor("key 1/0 false false 1A2B3C4D")
        rec.waitFor("key 1/1 true false 0")

        // Value = mask << 8 + command (0x00 open or charge, 0xFF close or stop), to 0x0011 for
        // keys and locks 0..7, to 0x0012 for locks 8 and 9. The controls queue behind the polls,
        // so two frames never meet on the line.
        val keyDock = m.keyDockList.single()
        val lockDock = m.lockDockList.single()
        // Opening lock 2 writes 0x0400 to 0x11; closing lock 9 goes to 0x12 with bit 9 - 8 = 1, so
        // 0x02FF.
        lockDock.lockList[2].controlLock(true)
        lockDock.lockList[9].controlLock(false)
        // A whole-dock close takes two writes, 0xFFFF to 0x11 and 0x03FF to 0x12; ids 1, 3 and 8
        // split likewise into 0x0A00 and 0x0100.
        lockDock.controlLock(false)
        lockDock.controlLock(true, listOf(1, 3, 8))
        assertTrue(Host.waitUntil { locks.written.size == 6 })
        assertEquals(listOf(0x11 to 0x0400, 0x12 to 0x02FF, 0x11 to 0xFFFF, 0x12 to 0x03FF, 0x11 to 0x0A00, 0x12 to 0x0100), locks.written)
        keyDock.keyList[1].controlLock(false)
        // Unlike CAN, charging here is command 0x00, so charging key 0 writes 0x0200 and stopping
        // the dock's charge 0x22FF.
        keyDock.keyList[0].controlCharge(true)
        keyDock.controlLock(true)
        keyDock.controlLockByKeyIds(false, listOf(1))
        keyDock.controlCharge(false)
        keyDock.controlChargeByKeyIds(true, listOf(0))
        // Six writes from six calls; the wait is needed because they queue behind the polls.
        assertTrue(Host.waitUntil { keys.written.size == 6 })
        assertEquals(listOf(0x10FF, 0x0200, 0x1100, 0x10FF, 0x22FF, 0x0200).map { 0x11 to it }, keys.written)
    }
}
