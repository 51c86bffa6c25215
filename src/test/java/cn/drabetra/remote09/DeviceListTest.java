/*
 * Drives DeviceList and the 09 screen through Robolectric's Bluetooth shadows. Each test starts
 * with Bluetooth on, the three permissions granted and any leftover BleScanner scan stopped, then
 * feeds scan results, discovery broadcasts, bond changes or GATT connection changes and checks
 * rows, toasts, requests and started activities. The helpers share the controller and list fields,
 * so open() must run before advertise, rows, row or pick; connect09 builds MainActivity separately
 * and returns the first GATT client the device received.
 */
package cn.drabetra.remote09;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import app.bluetooth.BleConnector;
import device.IntentExtras;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.BluetoothGattCharacteristicBuilder;
import org.robolectric.shadows.BluetoothGattServiceBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;
import scan.BleScanner;

/** The device list, pairing and the 09 screen, against devices played through Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    private static final String[] PERMISSIONS = {BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION};
    private Application app;
    private BluetoothAdapter adapter;
    private ActivityController<DeviceList> controller;
    private DeviceList list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // BleScanner is a process-wide singleton, so without this a scan left running by an
        // earlier test would leak into this test's scan counts.
        BleScanner.getInstance(app).stopScan();
    }

    private void open() {
        controller = Robolectric.buildActivity(DeviceList.class).setup();
        list = controller.get();
    }

    /**
     * The shadow LE scanner keeps every registered callback, so the set's size counts the running
     * scans.
     */
    private Set<ScanCallback> scans() {
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
    }

    /** A machine advertising the 0x18F0 service under name. */
    private BluetoothDevice advertise(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(new byte[] {3, 0x03, (byte) 0xF0, 0x18}), -60, 0L);
        // Iterating a copy lets a callback stop or restart the scan, which changes the shadow's
        // set, without breaking the loop.
        for (ScanCallback callback : new ArrayList<>(scans())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return device;
    }

    private ListView rows() {
        return list.findViewById(R.id.list_devices);
    }

    /**
     * Inflates a fresh row view from the adapter and joins its name and address text with one
     * space.
     */
    private String row(int position) {
        View view = rows().getAdapter().getView(position, null, rows());
        return ((TextView) view.findViewById(R.id.item_device_tv_name)).getText() + " "
                + ((TextView) view.findViewById(R.id.item_device_tv_bleNo)).getText();
    }

    /**
     * Clicks the row as the list view would and returns the next activity the list started, or
     * null if the click started none.
     */
    private Intent pick(int position) {
        rows().performItemClick(rows().getAdapter().getView(position, null, rows()), position, position);
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void asksForPermissionsAndStartsOnceAllAreGranted() {
        shadowOf(app).denyPermissions(PERMISSIONS);
        open();
        PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
        // The test expects request code 0x6f and the permissions in the same order as PERMISSIONS.
        assertEquals(0x6f, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // A denial in any position or an empty result must not start a scan; only the all-granted
        // reply below starts exactly one.
        list.onRequestPermissionsResult(0x6f, PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED, 0, 0});
        list.onRequestPermissionsResult(0x6f, PERMISSIONS, new int[0]);
        list.onRequestPermissionsResult(0x6f, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED, -1, -1});
        assertTrue(scans().isEmpty());
        list.onRequestPermissionsResult(0x6f, PERMISSIONS, new int[] {0, 0, 0});
        assertEquals(1, scans().size());

        // With Bluetooth off, pausing and resuming makes the list ask to enable it, with request
        // code 0x181.
        shadowOf(adapter).setEnabled(false);
        controller.pause().resume();
        IntentForResult ask = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        assertEquals(0x181, ask.requestCode);
    }

    @Test
    public void scanListsMatchingNamesOncePerAddress() {
        open();
        // Opening starts classic discovery besides the LE scan, and the empty-list text shows
        // until a first match arrives.
        assertTrue(adapter.isDiscovering());
        View noDevice = list.findViewById(R.id.tv_no_device);
        assertEquals(View.VISIBLE, noDevice.getVisibility());
        advertise("00:00:00:00:00:01", "ts-100");
        assertEquals(View.GONE, noDevice.getVisibility());
        advertise("00:00:00:00:00:02", "My DrabeTra");
        advertise("00:00:00:00:00:01", "ts-100");
        advertise("00:00:00:00:00:03", "Tennis");
        advertise("00:00:00:00:00:04", null);
        advertise("00:00:00:00:00:05", "");
        // Of six advertisements only two rows remain: the repeated 01 address adds nothing, and
        // Tennis, the null name and the empty name are dropped; rows keep arrival order.
        assertEquals(2, rows().getAdapter().getCount());
        assertEquals("ts-100 00:00:00:00:00:01", row(0));
        assertEquals("My DrabeTra 00:00:00:00:00:02", row(1));

        // Of the two devices found by classic discovery only the unbonded DRABETRA-7 becomes a
        // row, the third; the bonded TS-6 is not added.
        BluetoothDevice bonded = adapter.getRemoteDevice("00:00:00:00:00:06");
        shadowOf(bonded).setName("TS-6");
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothDevice found = adapter.getRemoteDevice("00:00:00:00:00:07");
        shadowOf(found).setName("DRABETRA-7");
        for (BluetoothDevice device : new BluetoothDevice[] {bonded, found}) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, rows().getAdapter().getCount());
        assertEquals("DRABETRA-7 00:00:00:00:00:07", row(2));
        // Once discovery has finished the title is expected to prompt for a choice, and picking a
        // row stops discovery.
        assertEquals("Select a device to connect", list.getTitle().toString());
        pick(2);
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void scanButtonScansOnlyWhenNoScanRuns() {
        open();
        // A scan already runs from open(), so the button shows a toast instead of starting a
        // second scan, leaving the count at one.
        list.findViewById(R.id.button_scan).performClick();
        assertEquals("正在搜索，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals(1, scans().size());
        // Stopping the activity ends the scan; afterwards the button starts a new one and shows
        // the English toast.
        controller.pause().stop();
        assertTrue(scans().isEmpty());
        list.findViewById(R.id.button_scan).performClick();
        assertEquals("Scanning for devices...", ShadowToast.getTextOfLatestToast());
        assertEquals(1, scans().size());
    }

    @Test
    public void pickingABondedDeviceOpensItsScreen() {
        open();
        // substring(3) turns TS-08 into 08, giving address 00:00:00:00:00:08, and likewise 09;
        // each device is then marked bonded.
        for (String name : new String[] {"TS-08", "TS-09"}) {
            shadowOf(advertise("00:00:00:00:00:" + name.substring(3), name)).setBondState(BluetoothDevice.BOND_BONDED);
        }
        // The bonded 08 device opens Main08Activity with address, name and the device itself as
        // extras; the list then finishes and stops scanning.
        Intent remote = pick(0);
        assertEquals(Main08Activity.class.getName(), remote.getComponent().getClassName());
        assertEquals("00:00:00:00:00:08", remote.getStringExtra(IntentExtras.EXTRA_ADDRESS));
        assertEquals("TS-08", remote.getStringExtra(IntentExtras.EXTRA_NAME));
        assertEquals(adapter.getRemoteDevice("00:00:00:00:00:08"), remote.getParcelableExtra(IntentExtras.EXTRA_DEVICE));
        assertTrue(list.isFinishing());
        assertTrue(scans().isEmpty());

        // A fresh list where only TS-09 appears opens MainActivity instead.
        open();
        advertise("00:00:00:00:00:09", "TS-09");
        assertEquals(MainActivity.class.getName(), pick(0).getComponent().getClassName());
    }

    @Test
    public void anUnbondedDeviceIsBondedWithItsPinFirst() {
        open();
        BluetoothDevice machine = advertise("00:00:00:00:00:01", "DRABETRA-1");
        // Picking an unbonded device twice starts nothing and leaves a single pairing-request
        // receiver, not one per click, with pin 1234 set on the device.
        assertNull(pick(0));
        assertNull(pick(0));
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(BluetoothDevice.ACTION_PAIRING_REQUEST)).count());
        assertArrayEquals("1234".getBytes(), shadowOf(machine).getPin());
        assertFalse(list.isFinishing());
        // Once the bond-state broadcast reports the device bonded and the looper runs, the list
        // opens Main08Activity and finishes.
        shadowOf(machine).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, machine));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Main08Activity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    /**
     * Launches MainActivity with only the address extra and idles the main looper so posted work
     * runs; returns null when no GATT client was opened.
     */
    private BluetoothGatt connect09(String address) {
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(IntentExtras.EXTRA_ADDRESS, address)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(0);
    }

    /**
     * Builds a primary service with one writable characteristic, so tests can vary either UUID on
     * its own.
     */
    private BluetoothGattService service(UUID uuid, UUID characteristic) {
        BluetoothGattService service = BluetoothGattServiceBuilder.newBuilder().setUuid(uuid)
                .setServiceType(BluetoothGattService.SERVICE_TYPE_PRIMARY).build();
        service.addCharacteristic(BluetoothGattCharacteristicBuilder.newBuilder().setUuid(characteristic)
                .setProperties(BluetoothGattCharacteristic.PROPERTY_WRITE).build());
        return service;
    }

    @Test
    public void nineScreenGreetsOverGattAndReconnects() {
        String address = "00:00:00:00:00:09";
        BluetoothGatt gatt = connect09(address);
        // Opening the 09 screen must register BleConnector's receiver for bond-state changes.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver instanceof BleConnector.BondStateReceiver
                && r.intentFilter.hasAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)));
        shadowOf(gatt).addDiscoverableService(service(UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb"), util.BleUuids.CHARACTERISTIC_UUID));
        // State 2 is connected; after discovery finds the known service and characteristic, the
        // screen writes Hello BLE.
        shadowOf(adapter.getRemoteDevice(address)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals("Hello BLE".getBytes(), shadowOf(gatt).getLatestWrittenBytes());

        // State 0 is a disconnect: the client drops at once, and after the looper runs a toast
        // appears and the client is connected again.
        shadowOf(adapter.getRemoteDevice(address)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, 0);
        assertFalse(shadowOf(gatt).isConnected());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("设备已断开连接"));
        assertTrue(shadowOf(gatt).isConnected());
        // Connecting to another address closes the earlier GATT client.
        connect09("00:00:00:00:00:19");
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void nineScreenWritesOnlyToTheServiceAndCharacteristicItKnows() {
        UUID other = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
        // Addresses end 10 and 11; the first case has the wrong service, the second the wrong
        // characteristic, and each shows the same toast while nothing is written.
        UUID[][] services = {{other, util.BleUuids.CHARACTERISTIC_UUID}, {UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb"), other}};
        for (int i = 0; i < services.length; i++) {
            String address = "00:00:00:00:00:1" + i;
            BluetoothGatt gatt = connect09(address);
            shadowOf(gatt).addDiscoverableService(service(services[i][0], services[i][1]));
            shadowOf(adapter.getRemoteDevice(address)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, 2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("服务搜索完毕", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(gatt).getLatestWrittenBytes());
        }
    }

    @Test
    public void nineScreenNeedsBluetoothAndTheConnectPermission() {
        // Without the connect permission, and then with Bluetooth off, no GATT client is opened
        // and each case shows its own toast.
        shadowOf(app).denyPermissions(BLUETOOTH_CONNECT);
        assertNull(connect09("00:00:00:00:00:21"));
        assertEquals("缺少蓝牙连接权限", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(false);
        assertNull(connect09("00:00:00:00:00:22"));
        assertEquals("蓝牙无法使用", ShadowToast.getTextOfLatestToast());
    }
}
