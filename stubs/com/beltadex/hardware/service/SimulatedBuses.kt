/*
 * Stand-in for the devices on a cabinet's buses: generic Modbus-style slaves (16-bit registers) on
 * an RS485 bus and object-dictionary nodes on a CAN bus. Each answers the frames it is sent,
 * computed from the request and its own state; an address with no device stays silent. The docks'
 * meaning of registers and objects (dock type, status, RFID, control) is the SDK's, not theirs.
 */
package com.beltadex.hardware.service

import com.beltadex.hardware.sdk.util.CanWire
import com.beltadex.hardware.sdk.util.Checksums
import com.beltadex.hardware.sdk.util.toLittleEndianBytes
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/** A bus takes one frame and gives the replies of the devices that answer it. */
interface Bus {
    /** Whether a frame sent while a reply is due collides with it (RS485), or waits its turn (CAN). */
    val halfDuplex: Boolean
    fun transfer(frame: ByteArray): List<ByteArray>
}

/** What a device stores: its values by address, and each value written to it, in order. */
open class Device<K : Any> {
    val values = ConcurrentHashMap<K, Int>()
    val written: MutableList<Pair<K, Int>> = Collections.synchronizedList(mutableListOf())
}

class Rs485Bus : Bus {
    /** A slave's registers; requests come with CRC-16/MODBUS high byte first, replies low byte first. */
    class Slave : Device<Int>() {
        fun set(register: Int, vararg words: Int) = words.forEachIndexed { i, w -> values[register + i] = w }
    }

    private val slaves = ConcurrentHashMap<Int, Slave>()
    override val halfDuplex = true

    fun addSlave(address: Int): Slave = slaves.getOrPut(address) { Slave() }

    @Synchronized
    override fun transfer(frame: ByteArray): List<ByteArray> {
        if (frame.size != 8) return emptyList()
        if (!Checksums.appendCrc16ModbusBE(frame.copyOf(6)).contentEquals(frame)) return emptyList()
        val slave = slaves[u8(frame, 0)] ?: return emptyList()
        val register = (u8(frame, 2) shl 8) or u8(frame, 3)
        val word = (u8(frame, 4) shl 8) or u8(frame, 5)
        val body = when (u8(frame, 1)) {
            0x03 -> ByteArray(3 + word * 2).also { r ->
                r[0] = frame[0]; r[1] = 0x03; r[2] = (word * 2).toByte()
                for (i in 0 until word) {
                    val v = slave.values[register + i] ?: 0
                    r[3 + i * 2] = (v shr 8).toByte(); r[4 + i * 2] = v.toByte()
                }
            }
            0x06 -> frame.copyOf(6).also {
                slave.values[register] = word
                slave.written += register to word
            }
            else -> return emptyList()
        }
        return listOf(Checksums.appendCrc16ModbusLE(body))
    }
}

class CanBus : Bus {
    /** A node's objects by (index, sub-index); a value's size (1, 2 or 4 bytes) is kept beside it. */
    class Node : Device<Pair<Int, Int>>() {
        val sizes = ConcurrentHashMap<Pair<Int, Int>, Int>()
        fun set(index: Int, sub: Int, value: Int, size: Int) {
            values[index to sub] = value
            sizes[index to sub] = size
        }
    }

    private val nodes = ConcurrentHashMap<Int, Node>()
    override val halfDuplex = false

    fun addNode(id: Int): Node = nodes.getOrPut(id) { Node() }

    /** Requests go to 0x600 + node and are answered on 0x580 + node. */
    @Synchronized
    override fun transfer(frame: ByteArray): List<ByteArray> {
        val f = CanWire.tryUnpack(frame) ?: return emptyList()
        val node = nodes[f.id - 0x600] ?: return emptyList()
        val d = f.data
        if (d.size != 8) return emptyList()
        val key = (u8(d, 1) or (u8(d, 2) shl 8)) to u8(d, 3)
        val command = u8(d, 0)
        val reply = when {
            command == 0x40 -> {
                val value = node.values[key] ?: return emptyList()
                val size = node.sizes[key] ?: 4
                byteArrayOf((0x43 or ((4 - size) shl 2)).toByte(), d[1], d[2], d[3]) + value.toLittleEndianBytes()
            }
            command and 0xF3 == 0x23 -> {
                val size = 4 - ((command shr 2) and 0x03)
                var value = 0
                for (i in 0 until size) value = value or (u8(d, 4 + i) shl (8 * i))
                node.set(key.first, key.second, value, size)
                node.written += key to value
                byteArrayOf(0x60, d[1], d[2], d[3], 0, 0, 0, 0)
            }
            else -> return emptyList()
        }
        return listOf(CanWire.pack(f.id - 0x600 + 0x580, reply))
    }
}

private fun u8(b: ByteArray, i: Int) = b[i].toInt() and 0xFF
