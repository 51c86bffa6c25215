/*
 * Lists nearby Bluetooth devices whose names contain "DRABETRA" or "TS-", ignoring case, and opens
 * a control screen for the one the user taps. Devices come from two searches run together: BLE
 * scan results from BleScanner, and classic discovery broadcasts. Setup happens in initViews,
 * which runs only once all three permissions are granted, either straight from onCreate or later
 * from onRequestPermissionsResult. The devices list is shared by both search paths, the adapter
 * and the tap handler, so a list-view position is also an index into it. A tap stops both
 * searches, pairs the device if it is not bonded yet, then starts the chosen activity and finishes
 * this one.
 */
package cn.drabetra.remote09;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import app.ble.DeviceListAdapter;
import app.ble.PermissionUtils;

import device.BluetoothHelper;
import device.IntentExtras;

import scan.BleScanner;

import util.LogUtil;

/**
 * Lint checks for API level and permissions are suppressed for the whole class; permissions are
 * checked at run time in onCreate.
 */
@SuppressLint({"NewApi", "MissingPermission"})
public class DeviceList extends Activity {
    private BluetoothAdapter bluetoothAdapter;
    // Registered only while a pairing is pending; kept so a later tap or onDestroy can unregister
    // it.
    private BroadcastReceiver bondReceiver;
    private Set<BluetoothDevice> bondedDevices;
    private BluetoothHelper bluetoothHelper;
    private Button scanButton;
    private ProgressDialog progressDialog;

    // Set by buildIntent on each tap, then read by connectAndStart and by the bond receiver.
    private BluetoothDevice selectedDevice;
    private DeviceListAdapter deviceAdapter;
    private View noDeviceView;
    // Entries are only ever appended, so a position stays valid for as long as the activity lives.
    private List<BluetoothDevice> devices = new ArrayList<>();

    // Posts the dismiss to the UI thread so it can be called from any thread; it does nothing
    // while no dialog exists.
    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    // The title, the scan button text and the later "select" title can each be overridden by an
    // intent extra, with a built-in fallback. If Bluetooth is unavailable the activity finishes
    // before any view or receiver is set up.
    private void initViews() {
        String bluetooth_devices = getIntent().getStringExtra("bluetooth_devices");
        if (bluetooth_devices == null) {
            bluetooth_devices = "Bluetooth Devices";
        }
        setTitle(bluetooth_devices);
        // No shown path sets any other result, because a tap starts the next activity directly
        // instead of returning one.
        setResult(Activity.RESULT_CANCELED);
        bluetoothHelper = new BluetoothHelper(this);
        if (!bluetoothHelper.isBluetoothAvailable()) {
            finish();
            return;
        }
        scanButton = findViewById(R.id.button_scan);
        String scan_for_devices = getIntent().getStringExtra("scan_for_devices");
        if (scan_for_devices == null) {
            scan_for_devices = getString(R.string.scan_for_devices);
        }
        scanButton.setText(scan_for_devices);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(DeviceList.this,"Scanning for devices...",Toast.LENGTH_SHORT).show();
                startScan();
            }
        });

        noDeviceView = findViewById(R.id.tv_no_device);

        deviceAdapter = new DeviceListAdapter();
        ListView listView = findViewById(R.id.list_devices);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(itemClickListener);
        // One receiver is registered for two actions; onReceive tells them apart, and a single
        // unregister removes both registrations.
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(discoveryReceiver, intentFilter);
        intentFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discoveryReceiver, intentFilter);

        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bondedDevices = bluetoothAdapter.getBondedDevices();

        // The empty-state text stays visible until the first matching device arrives from either
        // search.
        noDeviceView.setVisibility(View.VISIBLE);
        findViewById(R.id.button_scan_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });
        // The first search starts right away, without waiting for a tap.
        startScan();
    }

    // Linear search by MAC address, so each call costs one pass over the list.
    private boolean isNewAddress(String mac) {
        if (devices.isEmpty()) {
            return true;
        }
        for (BluetoothDevice device :
                devices) {
            if (device.getAddress().equals(mac)) {
                return false;
            }
        }
        return true;
    }

    // Example: "my ts-100" becomes "MY TS-100", which contains "TS-", so it matches; a null or
    // empty name never matches.
    private boolean isDrabetraName(String name){
        if (TextUtils.isEmpty(name)){
            return false;
        }
        String upperCaseName = name.toUpperCase(Locale.ROOT);
        if (upperCaseName.contains("DRABETRA")){
            return true;
        }
        if (upperCaseName.contains("TS-")){
            return true;
        }
        return false;
    }

    // A device that is already bonded starts the target at once. Otherwise a receiver is
    // registered, a fixed PIN is set and bonding begins, and the target starts only when a
    // bond-state change finds the device bonded. If bonding ends in any other state, the activity
    // stays open and the receiver stays registered.
    private void connectAndStart(Intent startIntent) {
        if (selectedDevice == null)
            return;
        if (selectedDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            startActivity(startIntent);
            finish();
        } else {
            // A receiver from an earlier tap is replaced, not left registered.
            if (bondReceiver != null) {
                unregisterReceiver(bondReceiver);
            }
            bondReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LogUtil.debug("绑定广播：" + intent.getAction());
                    // On a pairing request the PIN is set again and bonding is requested again.
                    if (Objects.equals(intent.getAction(), BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                        // 输入配对密码
                        selectedDevice.setPin("1234".getBytes(StandardCharsets.US_ASCII));
                        // 进行配对配对
                        selectedDevice.createBond();
                        dismissProgress();
                    } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                        // The state is read from selectedDevice rather than from the broadcast, so
                        // a bond change for any device triggers a check of the selected one.
                        int bondState = selectedDevice.getBondState();
                        LogUtil.debug("绑定广播 状态：" + bondState);
                        if (bondState == BluetoothDevice.BOND_BONDED) {
                            dismissProgress();
                            startActivity(startIntent);
                            finish();
                        }
                    }
                }
            };
            // The receiver is registered before createBond so that the first pairing broadcasts
            // are not missed.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            registerReceiver(bondReceiver, intentFilter);
            // 输入配对密码
            selectedDevice.setPin("1234".getBytes(StandardCharsets.US_ASCII));
            // 进行配对配对
            selectedDevice.createBond();
        }
    }

    // Listener for when the user clicks on one of the listed devices.
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // Besides building the intent, this sets selectedDevice. Example: "DRABETRA-09A" contains
        // "09" and opens MainActivity, while "TS-08" opens Main08Activity. A null name makes
        // contains throw; onItemClick catches that, so nothing starts.
        private Intent buildIntent(int position) {
            Intent intent = new Intent();
            selectedDevice = devices.get(position);
            intent.putExtra(IntentExtras.EXTRA_ADDRESS, selectedDevice.getAddress());
            intent.putExtra(IntentExtras.EXTRA_NAME, selectedDevice.getName());
            intent.putExtra(IntentExtras.EXTRA_DEVICE, selectedDevice);
            String startActivityCls = selectedDevice.getName().contains("09") ? "cn.drabetra.remote09.MainActivity":
                    "cn.drabetra.remote09.Main08Activity";
            intent.setClassName("cn.drabetra.remote09", startActivityCls);
            return intent;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Both classic discovery and the BLE scan are stopped before bonding begins.
            if(bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            try {
                Intent intent = buildIntent(position);
                BleScanner.getInstance(v.getContext()).stopScan();
                connectAndStart(intent);
            } catch (Exception e) {
                // Any exception from building the intent or from pairing is printed, and the tap
                // has no further effect.
                e.printStackTrace();
            }
        }
    };

    // Handles classic discovery. Bonded devices and unnamed devices are skipped. The name test
    // uses the same two substrings as isDrabetraName, but uppercases with the default locale.
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getBondState() != BluetoothDevice.BOND_BONDED && !TextUtils.isEmpty(device.getName())) {
                    if (device.getName().toUpperCase().contains("DRABETRA") || device.getName().toUpperCase().contains("TS-")) {
                        noDeviceView.setVisibility(View.GONE);
                        devices.add(device);
                        deviceAdapter.setDevices(devices);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // When discovery ends, the title-bar spinner is hidden and the title changes to
                // the selection prompt.
                setProgressBarIndeterminateVisibility(false);

                String select_device = getIntent().getStringExtra("select_device");
                if (select_device == null) {
                    select_device = "Select a device to connect";
                }
                setTitle(select_device);
            }
        }
    };

    // If the scanner is already running, this shows a toast and returns, so neither search is
    // restarted. Otherwise it installs a new callback and starts the BLE scan and classic
    // discovery together, and both feed the same list.
    private void startScan() {
        BleScanner scanner = BleScanner.getInstance(getApplicationContext());
        if (scanner.isScanning()){
            Toast.makeText(this,"正在搜索，请稍后再试",Toast.LENGTH_SHORT).show();
            return;
        }
        // Only onScanResult changes state; the batch and failure callbacks only log.
        scanner.setScanCallback(new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> scannerResults) {
                super.onBatchScanResults(scannerResults);
                LogUtil.info("扫描集合："+scannerResults.size());
            }

            @Override
            public void onScanFailed(int errcode) {
                super.onScanFailed(errcode);
                LogUtil.error("蓝牙扫描报错"+errcode);
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                try {
                    BluetoothDevice device = result.getDevice();
                    String name = device.getName();
                    String addr = device.getAddress();
                    LogUtil.info("蓝牙扫描结果:"+name+"  mac地址="+addr);
                    // The UUID step runs before the device is added. If the scan record is null it
                    // throws, the catch below swallows it, and that device is not added.
                    List<UUID> uuidList = getServiceUuids(result);
                    for (UUID uuid:uuidList){
                        LogUtil.verbose("服务UUID:"+uuid.toString());
                    }
                    // The name filter comes first, then the address check, so a repeat
                    // advertisement from a MAC already listed is dropped.
                    if (isDrabetraName(name) && isNewAddress(addr)){
                        devices.add(result.getDevice());
                        deviceAdapter.setDevices(devices);
                        noDeviceView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Removes duplicate UUIDs and keeps the order of first appearance. An advertisement
            // without a UUID list gives an empty list.
            private List<UUID> getServiceUuids(ScanResult result) {
                List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
                List<UUID> uuidsList = new ArrayList<>();
                for (int index = 0; uuids != null && index < uuids.size(); index++) {
                    UUID uuid = uuids.get(index).getUuid();
                    if (!uuidsList.contains(uuid)) // 避免重复添加道集合里
                        uuidsList.add(uuid);
                }
                return uuidsList;
            }
        });
        scanner.startScan();
        bluetoothAdapter.startDiscovery();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // The layout can be replaced through the "layout_list" extra, falling back to device_list.
        setContentView(getIntent().getIntExtra("layout_list", R.layout.device_list));

        // All three permissions must be granted. Otherwise they are requested with code 0x6f, and
        // setup waits for the answer.
        if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            initViews();
        } else {
            requestPermissions(new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, 0x6f);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Exceptions are swallowed; for example, unregistering discoveryReceiver throws if
        // initViews never ran.
        try {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.cancelDiscovery();
            }
            this.unregisterReceiver(this.discoveryReceiver);
            if (bondReceiver != null)
                unregisterReceiver(bondReceiver);
        } catch (Exception e){}
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code is ignored. If a permission is denied, the layout stays up with
        // no scanning.
        if (requestCode == 0x6f) {
            // initViews runs only once all three are granted, as in onCreate.
            if (PermissionUtils.allGranted(grantResults)) {
                initViews();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // bluetoothHelper stays null until initViews runs, so the prompt to enable Bluetooth
        // appears only after setup. Result code 0x181 is not handled in this class.
        if (null != bluetoothHelper && !bluetoothHelper.isBluetoothEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0x181);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the BLE scan stops here; classic discovery keeps running until a tap or onDestroy.
        BleScanner.getInstance(getApplicationContext()).stopScan();
    }
}
