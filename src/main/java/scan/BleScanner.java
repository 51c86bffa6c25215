package scan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;

/**
 * One BLE scan at a time for the whole process, over the adapter's BluetoothLeScanner.
 */
@SuppressLint("MissingPermission")
public final class BleScanner {
     private static BleScanner instance;

     private final Context context;
     private ScanCallback scanCallback;
     /**
      * The scanner of the running scan, or null while none runs.
      */
     private BluetoothLeScanner activeScanner;

     private BleScanner(Context context) {
          this.context = context;
     }

     public static synchronized BleScanner getInstance(Context context) {
          if (instance == null) {
               instance = new BleScanner(context.getApplicationContext());
          }
          return instance;
     }

     public void setScanCallback(ScanCallback callback) {
          this.scanCallback = callback;
     }

     /**
      * With Bluetooth off there is no LE scanner, and nothing starts.
      */
     public void startScan() {
          BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
          BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
          if (scanner != null) {
               scanner.startScan(scanCallback);
               activeScanner = scanner;
          }
     }

     public void stopScan() {
          if (activeScanner != null) {
               activeScanner.stopScan(scanCallback);
               activeScanner = null;
          }
     }

     public boolean isScanning() {
          return activeScanner != null;
     }
}
