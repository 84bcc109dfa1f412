/*
 * Drives the module's Bluetooth and USB calls under Robolectric. Each test checks the replies and
 * the bytes that reach the shadow Bluetooth socket or USB connection. Every test starts with a
 * fresh activity and module, and tearDown destroys the module. Bluetooth tests grant
 * BLUETOOTH_CONNECT and enable the shadow adapter. USB tests attach devices through attachUsb,
 * with or without permission, and answer permission requests by broadcasting
 * ACTION_USB_PERMISSION. Private fields are read by reflection to reach the current printer and
 * its USB connection.
 */
package com.valvanix.bridge

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Looper
import com.alibaba.fastjson.JSONObject
import com.gprinter.io.BluetoothPort
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import printer.Printer

@RunWith(RobolectricTestRunner::class)
class BluetoothUsbTest {
    /**
     * Each test gets its own activity, and the module is built on it.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val module = newModule(activity)
    private val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
    private val usbManager = activity.getSystemService(UsbManager::class.java)!!

    @After
    fun tearDown() = module.onActivityDestroy()

    /**
     * Grants the permission and turns on the adapter, the two states getBluetoothDevices checks
     * before listing.
     */
    private fun enableBluetooth() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * Options for vendor 0x6868 and the given product id, spread into ask or mapOf.
     */
    private fun usbOptions(id: Int) = arrayOf("vendorId" to 0x6868, "productId" to id)

    private fun answerPermission(device: UsbDevice, granted: Boolean) {
        // The shadow manager's permission is updated first, so it agrees with the answer the
        // broadcast carries.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, granted)
        activity.sendBroadcast(Intent(USBPermissionReceiver.ACTION_USB_PERMISSION)
            .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        // Runs the main looper so the broadcast is delivered before the test reads replies or
        // pending state.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the module's private currentPrinter field; it is null when no printer is set.
     */
    private fun currentPrinter(): Printer? =
        GPrinterModule::class.java.getDeclaredField("currentPrinter").apply { isAccessible = true }.get(module) as Printer?

    private fun usbConnection(): UsbDeviceConnection =
        currentPrinter()!!.port!!.let { port -> port.javaClass.getDeclaredField("connection").apply { isAccessible = true }.get(port) } as UsbDeviceConnection

    @Test
    fun getBluetoothDevicesListsThePairedDevices() {
        assertEquals("Bluetooth permission is not granted", ask(module::getBluetoothDevices).getString("msg"))
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals("Bluetooth is disabled", ask(module::getBluetoothDevices).getString("msg"))
        shadowOf(adapter).setEnabled(true)
        // Only this device gets a name; the other is listed as "Unknown".
        val named = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("Kitchen") }
        shadowOf(adapter).setBondedDevices(setOf(named, adapter.getRemoteDevice("00:11:22:33:44:66")))

        val devices = ask(module::getBluetoothDevices).data.getJSONArray("devices").map { it as JSONObject }
        // Compared as a set, since the order of the list is not asserted.
        assertEquals(setOf("Kitchen 00:11:22:33:44:55", "Unknown 00:11:22:33:44:66"),
            devices.map { "${it["name"]} ${it["address"]}" }.toSet())
    }

    @Test
    fun connectBluetoothOpensTheSocketAndPrintsThroughIt() {
        enableBluetooth()
        // A macAddress of only a space counts as missing.
        assertEquals("macAddress is required", ask(module::connectBluetooth, "macAddress" to " ").getString("msg"))
        // Holds the connect call's answers. They are read only after printImage has replied.
        val connected = Replies()
        module.connectBluetooth(JSONObject(mapOf("macAddress" to "00:11:22:33:44:55")), connected)
        // Queued behind the one-pixel trigger job, whose success (nothing sent) answers this call.
        assertEquals(true, ask(module::printImage, "imageBase64" to halfDarkPng()).data["printed"])
        assertEquals(true, connected.next().data["connected"])
        // Reaches the output the printer wrote through the socket for this address and the SPP
        // UUID.
        val socket = adapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(BluetoothPort.SPP_UUID)
        val sink = shadowOf(socket).outputStreamSink
        assertArrayEquals(escHalfDark(), sink.readNBytes(escHalfDark().size))
        assertEquals(true, ask(module::openCashBox).data["printed"])
        // The five bytes openCashBox sends arrive on the same sink, right after the raster.
        assertArrayEquals(bytes(0x1B, 0x70, 0, 0xFF, 0xFF), sink.readNBytes(5))

        // A new connect destroys the first printer.
        val first = currentPrinter()!!
        // Connecting a network printer replaces the Bluetooth one. The old printer must be left
        // with no timer, no connection and no queued missions.
        ask(module::connectNetwork, "ipAddress" to "127.0.0.1")
        assertNull(first.timer)
        assertFalse(first.isConnected())
        assertEquals(true, first.hasNoMissions())
    }

    /**
     * One printer-class device with a serial and permission, and one HID device with neither.
     * isPrinter follows the USB class, and a missing serial comes back as an empty string.
     */
    @Test
    fun getUSBDevicesListsEveryAttachedDevice() {
        attachUsb(usbManager, 1, UsbConstants.USB_CLASS_PRINTER, "SN1", permitted = true)
        attachUsb(usbManager, 2, UsbConstants.USB_CLASS_HID, null, permitted = false)

        // Sorted by productId because the order of the list is not asserted.
        val devices = ask(module::getUSBDevices).data.getJSONArray("devices").map { it as JSONObject }.sortedBy { it.getIntValue("productId") }
        assertEquals(listOf("/dev/bus/usb/001/001", 0x6868, 1, "Maker", "Printer 1", "SN1", true),
            listOf("name", "vendorId", "productId", "manufacturerName", "productName", "serialNumber", "isPrinter").map { devices[0][it] })
        assertEquals("", devices[1]["serialNumber"])
        assertEquals(false, devices[1]["isPrinter"])
    }

    @Test
    fun connectUSBWithPermissionConnectsAndPrints() {
        attachUsb(usbManager, 1, UsbConstants.USB_CLASS_PRINTER, "SN1", permitted = true)
        // A missing productId and an unknown product id are rejected with different messages.
        assertEquals("vendorId and productId are required", ask(module::connectUSB, "vendorId" to 0x6868).getString("msg"))
        assertEquals("USB device not found", ask(module::connectUSB, *usbOptions(9)).getString("msg"))

        assertEquals(true, ask(module::connectUSB, *usbOptions(1), "serialNumber" to "SN1").data["connected"])
        assertEquals(true, ask(module::printImage, "imageBase64" to halfDarkPng()).data["printed"])
        // The outgoing data of the UsbDeviceConnection that the port keeps in its private
        // connection field.
        val sink = shadowOf(usbConnection()).outgoingDataStream
        assertArrayEquals(escHalfDark(), sink.readNBytes(escHalfDark().size))
        assertEquals(true, ask(module::openCashBox).data["printed"])
        assertArrayEquals(bytes(0x1B, 0x70, 0, 0xFF, 0xFF), sink.readNBytes(5))
    }

    @Test
    fun connectUSBAsksPermissionAndFollowsTheAnswer() {
        val device = attachUsb(usbManager, 1, UsbConstants.USB_CLASS_PRINTER, "SN1", permitted = false)
        val replies = Replies()
        module.connectUSB(JSONObject(mapOf(*usbOptions(1))), replies)
        // The pending vendor id is set while the permission answer is outstanding.
        assertEquals(0x6868, module.pendingUSBVendorId)
        answerPermission(device, granted = false)
        assertEquals("USB device permission denied", replies.next().getString("msg"))
        assertNull(module.pendingUSBCallback)

        // Commands of type TSC are accepted on the second request.
        module.connectUSB(JSONObject(mapOf(*usbOptions(1), "commandType" to "TSC")), replies)
        answerPermission(device, granted = true)
        assertEquals(true, replies.next().data["connected"])
        assertNull(module.pendingUSBVendorId)

        // While this module lives, a newer one asks: the answer reaches the newer one, once.
        val other = attachUsb(usbManager, 2, UsbConstants.USB_CLASS_PRINTER, "SN2", permitted = false)
        // The first module is still alive here; the grant for device 2 must connect the newer
        // module.
        val newer = newModule(activity)
        newer.connectUSB(JSONObject(mapOf(*usbOptions(2))), replies)
        answerPermission(other, granted = true)
        assertEquals(true, replies.next().data["connected"])
        assertEquals(true, ask(newer::getConnectionState).data["connected"])
        newer.onActivityDestroy()
    }

    @Test
    fun onActivityDestroyDropsThePendingRequestAndThePrinter() {
        attachUsb(usbManager, 1, UsbConstants.USB_CLASS_PRINTER, "SN1", permitted = true)
        val waiting = attachUsb(usbManager, 2, UsbConstants.USB_CLASS_PRINTER, "SN2", permitted = false)
        ask(module::connectUSB, *usbOptions(1))
        val replies = Replies()
        // This request waits for permission while device 1 is already connected.
        module.connectUSB(JSONObject(mapOf(*usbOptions(2))), replies)
        assertEquals(true, ask(module::getConnectionState).data["connected"])

        module.onActivityDestroy()
        answerPermission(waiting, granted = true)
        // Gives any late work on other threads time to reply before the test checks that none did.
        Thread.sleep(1500)
        assertNull(replies.poll())
        assertNull(module.pendingUSBCallback)
        assertEquals(false, ask(module::getConnectionState).data["connected"])
    }
}
