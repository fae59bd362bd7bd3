/*
 * Scans over Bluetooth LE for a device advertising the heart-rate service, connects to the first
 * match, turns on notifications for the measurement characteristic and turns each notification
 * into a bpm value and an RMSSD figure published through [state]. Control runs
 * startScanAndConnect, then scanCallback.onScanResult (stop the scan, connectGatt), then
 * gattCallback.onConnectionStateChange (discoverServices), then onServicesDiscovered (descriptor
 * write), then onCharacteristicChanged into onMeasurement. The public calls and the callbacks
 * share the scanning flag, the gatt field and the RR window. disconnect undoes any stage and
 * resets the state to its defaults; the RR window is cleared only when a new scan starts.
 */
package com.quamevia.bio.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import java.util.UUID
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Живой пульс с BLE-нагрудника (Heart Rate Service 0x180D): поиск, подключение, уведомления 0x2A37.
 * Callers check [hasBlePermissions] before [startScanAndConnect].
 */
@SuppressLint("MissingPermission")
class BleHrManager(context: Context) {
    /**
     * The application context is what the permission check and connectGatt use, so the manager
     * keeps no reference to a shorter-lived caller context.
     */
    private val app = context.applicationContext
    /**
     * Null when the system service is not a BluetoothManager or there is no adapter; every use
     * goes through ?., so a missing adapter ends in the same "Bluetooth выключен" status as a
     * disabled one.
     */
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * Start, disconnect, link loss and errors replace the whole state, which drops bpm and
     * rmssdMs; progress steps and readings use update/copy and keep the other fields.
     */
    private val _state = MutableStateFlow(BleHrState())
    val state: StateFlow<BleHrState> = _state.asStateFlow()

    /**
     * The one live connection: set as soon as connectGatt returns, cleared by disconnect or by the
     * disconnect callback when it reports this same object.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * True only between startScan and the first result, a scan failure or stopScan; it lets
     * exactly one scan result open a connection and keeps stopScan from running twice.
     */
    private var scanning = false

    /** Recent RR intervals in milliseconds, oldest first. */
    private val rrMs = ArrayDeque<Double>()

    /** BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from API 31. */
    fun hasBlePermissions(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT).all {
                // Both permissions must be granted; on API 30 and below the check above returns
                // true before this runs.
                ContextCompat.checkSelfPermission(app, it) == PackageManager.PERMISSION_GRANTED
            }

    fun startScanAndConnect() {
        // A disabled adapter is treated like a missing one, because takeIf yields null and
        // bluetoothLeScanner is never read.
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (scanner == null) {
            _state.value = BleHrState(status = "Bluetooth выключен")
            return
        }
        // A new session starts with an empty window, so RMSSD never mixes intervals from an
        // earlier connection.
        rrMs.clear()
        // Set before startScan: a cached result may be delivered inside the call.
        _state.value = BleHrState(isScanning = true, status = "Поиск пульсометра…")
        // Also set before startScan, for the same reason as the state: a result delivered inside
        // the call is dropped while this is false.
        scanning = true
        // The filter passes only advertisements that carry HR_SERVICE; other devices never reach
        // onScanResult.
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(HR_SERVICE)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, scanCallback)
    }

    /**
     * Order matters: the scan stops first so a late result cannot open a new link after this one
     * is closed.
     */
    fun disconnect() {
        stopScan()
        gatt?.let {
            // The field is cleared before disconnect, so a later disconnect callback for this
            // object fails the gatt == g check and leaves the field alone.
            gatt = null
            it.disconnect()
            it.close()
        }
        // Defaults: no readings, both flags false, status "Отключено".
        _state.value = BleHrState()
    }

    private fun stopScan() {
        // The early return makes repeated calls harmless; stopScan must get the same callback
        // object that startScan was given.
        if (!scanning) return
        scanning = false
        adapter?.bluetoothLeScanner?.stopScan(scanCallback)
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Only the first match is used.
            if (!scanning) return
            // Stopping here clears scanning, so any later result returns at the check above.
            stopScan()
            // isScanning stays set until the link is up, so the UI offers "Отключить BLE" meanwhile.
            _state.update { it.copy(status = "Подключение…") }
            // autoConnect is false, so the connection is attempted once right away; TRANSPORT_LE
            // picks LE on dual-mode devices.
            gatt = result.device.connectGatt(app, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        }

        override fun onScanFailed(errorCode: Int) {
            // No stopScan call here: the flag is cleared directly, and the state shows only the
            // error code.
            scanning = false
            _state.value = BleHrState(status = "Ошибка поиска ($errorCode)")
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // isScanning is cleared only now, after the link is up; service discovery
                // continues in onServicesDiscovered.
                _state.update { it.copy(isConnected = true, isScanning = false, status = "Подключено") }
                g.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The callback's object is closed whichever object the field holds; the field is
                // cleared only when it refers to this same object, so a newer connection stored
                // there is kept.
                g.close()
                if (gatt == g) gatt = null
                _state.value = BleHrState(status = "Соединение потеряно")
            }
        }

        @Suppress("DEPRECATION")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // The status argument is not checked; a missing service, characteristic or descriptor
            // leaves the link open with isConnected still true and only changes the status text.
            val ch = g.getService(HR_SERVICE)?.getCharacteristic(HR_MEASUREMENT)
            val d = ch?.getDescriptor(CCCD)
            // setCharacteristicNotification enables delivery on the phone, and the descriptor
            // write below tells the strap to send; both are needed before onCharacteristicChanged
            // fires.
            if (ch == null || d == null || !g.setCharacteristicNotification(ch, true)) {
                _state.update { it.copy(status = "Нет сервиса пульса") }
                return
            }
            val on = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            // From API 33 the value goes in the write call; below that it must first be stored in
            // the descriptor's value field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(d, on)
            } else {
                d.value = on
                g.writeDescriptor(d)
            }
        }

        // API 33+: the value comes as an argument.
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) =
            onMeasurement(value)

        // Below API 33 the value is read from the characteristic.
        @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            // A null value is ignored, so no state update happens.
            ch.value?.let { onMeasurement(it) }
        }
    }

    /**
     * Heart Rate Measurement: flags bit 0 → 16-bit bpm else 8-bit; bit 3 → 2 bytes energy expended;
     * bit 4 → RR intervals, 16-bit each in 1/1024 s, to the end.
     */
    private fun onMeasurement(v: ByteArray) {
        // At least a flags byte and one bpm byte are needed; shorter notifications leave the state
        // unchanged.
        if (v.size < 2) return
        val flags = v[0].toInt()
        var i = 1
        // i moves past whichever bpm field was read; e.g. [0x10, 0x48, 0x00, 0x04] gives flags
        // 0x10, bpm 0x48 = 72 and i = 2.
        val bpm = if ((flags and 0x01) != 0) u16(v, i).also { i += 2 } else (v[i].toInt() and 0xFF).also { i += 1 }
        // The energy field is skipped without being read.
        if ((flags and 0x08) != 0) i += 2
        if ((flags and 0x10) != 0) {
            // i + 1 < size requires both bytes of an interval, so an odd trailing byte is ignored;
            // continuing the example, i = 2 reads one interval.
            while (i + 1 < v.size) {
                // Units of 1/1024 s become ms: 1024 × 1000 / 1024 = 1000.0 ms, and 820 becomes
                // about 800.8 ms.
                rrMs.addLast(u16(v, i) * 1000.0 / 1024.0)
                // The window holds at most RR_WINDOW intervals; each new one past that drops the
                // oldest.
                if (rrMs.size > RR_WINDOW) rrMs.removeFirst()
                i += 2
            }
        }
        // RMSSD is recomputed on every notification, including ones without RR data, so it follows
        // the current window.
        _state.update { it.copy(bpm = bpm, rmssdMs = rmssd()) }
    }

    /**
     * Little-endian: the low byte comes first, so [0x00, 0x04] gives 0x0400 = 1024.
     */
    private fun u16(v: ByteArray, i: Int): Int = (v[i].toInt() and 0xFF) or ((v[i + 1].toInt() and 0xFF) shl 8)

    /** Root mean square of successive RR differences over the window; null below two intervals. */
    private fun rmssd(): Int? {
        // One interval gives no successive difference, so the figure stays null until there are
        // two.
        if (rrMs.size < 2) return null
        // Example: 800, 810, 790 ms give differences 10 and -20, squares 100 and 400, mean 250,
        // square root 15.8, rounded to 16.
        return sqrt(rrMs.zipWithNext { a, b -> (b - a) * (b - a) }.average()).roundToInt()
    }

    private companion object {
        val HR_SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val HR_MEASUREMENT: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * Caps the RR deque, so RMSSD covers at most the 30 latest intervals, that is 29
         * differences.
         */
        const val RR_WINDOW = 30
    }
}
