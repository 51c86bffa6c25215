/*
 * Connects to one Bluetooth LE device by address and, once its services are found, writes a short
 * greeting to one characteristic. connect checks the adapter, registers a bond-state receiver and
 * opens a GATT connection; GattCallback then drives the rest. A connected state starts service
 * discovery, a successful discovery calls writeGreeting, and a disconnect asks the connection to
 * come back. The static gatt field is shared by connectDevice and the callback helpers, so a new
 * connection replaces the one they act on. Each action the callback takes is posted to the main
 * looper.
 */
package app.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import util.BleUuids;
import util.LogUtil;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class BleConnector {
     /**
      * Holds the most recent connection. discoverServices and onServicesReady read this field
      * rather than the gatt passed to the callback, and connectDevice closes it before replacing
      * it.
      */
     private static BluetoothGatt gatt;
     /**
      * The private constructor leaves this as the only instance, and the static nested helpers
      * reach the private methods through it.
      */
     public static final BleConnector INSTANCE = new BleConnector();
     /**
      * Bound to the main looper, so toasts and GATT calls posted from callbacks run on the UI
      * thread.
      */
     private static final Handler mainHandler = new Handler(Looper.getMainLooper());

     private BleConnector() {
     }

     public final void connect(Context context, String address) {
          // A missing adapter and a switched-off one both end in the toast.
          BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
          if (adapter != null && adapter.isEnabled()) {
               BluetoothDevice device = adapter.getRemoteDevice(address);
               // Each call registers a new receiver bound to this device.
               this.registerBondReceiver(context, device);
               this.connectDevice(device, context);
          } else {
               Toast.makeText(context, "蓝牙无法使用", Toast.LENGTH_SHORT).show();
          }
     }

     private final void connectDevice(BluetoothDevice device, Context context) {
          // The callback keeps this context for its toasts and permission checks.
          GattCallback callback = new GattCallback(context);
          // Without that permission no connection is attempted.
          if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
               Toast.makeText(context, "缺少蓝牙连接权限", Toast.LENGTH_SHORT).show();
          } else {
               // With autoConnect true, the system connects when the device comes in range instead
               // of failing fast. A previous connection is closed first.
               if (gatt != null) {
                    gatt.close();
               }
               gatt = device.connectGatt(context, true, callback);
          }
     }

     private final String describeState(int state) {
          // Any value but the four BluetoothProfile connection states prints as unknown with the
          // number.
          return state != BluetoothProfile.STATE_DISCONNECTED ? (state != BluetoothProfile.STATE_CONNECTING
                  ? (state != BluetoothProfile.STATE_CONNECTED ? (state != BluetoothProfile.STATE_DISCONNECTING
                  ? "未知 " + state : "断连中...") : "已连接") : "连接中") : "断开连接";
     }

     private final void registerBondReceiver(Context context, BluetoothDevice device) {
          context.registerReceiver(new BondStateReceiver(device), new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
     }

     private final void postRunnable(Runnable runnable) {
          mainHandler.post(runnable);
     }

     /**
      * Logs every discovered service, then looks up a fixed service UUID and the characteristic
      * from BleUuids. If either is absent, nothing is written and no message is shown.
      */
     private final void writeGreeting(BluetoothGatt gatt) {
          for (BluetoothGattService service : gatt.getServices()) {
               LogUtil.log("服务列表：" + service.getUuid());
          }

          UUID serviceUuid = UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb");
          UUID characteristicUuid = BleUuids.CHARACTERISTIC_UUID;
          BluetoothGattService service = gatt.getService(serviceUuid);
          if (service != null) {
               BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
               if (characteristic != null) {
                    // The nine UTF-8 bytes of this text become the characteristic value. The
                    // write's outcome reaches onCharacteristicWrite, which does nothing with it.
                    byte[] bytes = "Hello BLE".getBytes(StandardCharsets.UTF_8);
                    characteristic.setValue(bytes);
                    gatt.writeCharacteristic(characteristic);
               }
          }

     }

     /**
      * Reacts only to bond-state broadcasts for the device it was created with, and ignores
      * changes to other devices.
      */
     public static final class BondStateReceiver extends BroadcastReceiver {
          final BluetoothDevice device;

          BondStateReceiver(BluetoothDevice device) {
               this.device = device;
          }

          @Override
          public void onReceive(Context context, Intent intent) {
               if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                   BluetoothDevice changed = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                   if (this.device.equals(changed)) {
                       // The default BOND_NONE applies when the extra is missing. The value read is
                       // not kept.
                       intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);

                   }
               }
          }
     }

     /**
      * Receives GATT events for one connection and holds the context from connectDevice, so the
      * posted steps can show toasts and recheck the permission.
      */
     public static final class GattCallback extends BluetoothGattCallback {
          final Context context;

          GattCallback(Context context) {
               this.context = context;
          }

          private static final void showPermissionDenied(Context context) {
               Toast.makeText(context, "缺少蓝牙连接权限", Toast.LENGTH_SHORT).show();
          }

          /**
           * Uses the static gatt, so after a newer connectDevice call discovery runs on the newer
           * connection. When the field is null, nothing happens.
           */
          private static final void discoverServices() {
               BluetoothGatt current = gatt;
               if (current != null) {
                   current.discoverServices();
               }

          }

          /**
           * Uses the gatt handed to the callback rather than the static field, and asks that same
           * connection to reconnect after the toast.
           */
          private static final void reconnect(Context context, BluetoothGatt gatt) {
               Toast.makeText(context, "设备已断开连接", Toast.LENGTH_SHORT).show();
               gatt.connect();
          }

          /**
           * Writes through the static gatt, so the greeting goes to whichever connection
           * connectDevice opened last.
           */
          private static final void onServicesReady(Context context) {
               Toast.makeText(context, "服务搜索完毕", Toast.LENGTH_SHORT).show();
               INSTANCE.writeGreeting(gatt);
          }

          @Override
          public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
          }

          @Override
          public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
               BleConnector connector = BleConnector.INSTANCE;
               // status is printed as a raw number, while newState goes through describeState.
               LogUtil.print("当前状态：" + status + "，---->>>> " + connector.describeState(newState));
               // Disconnected reconnects, and connected discovers services if the permission
               // still holds. Connecting and disconnecting are only logged.
               if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                   if (newState == BluetoothProfile.STATE_CONNECTED) {
                       if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                           connector.postRunnable(()-> showPermissionDenied(this.context));
                       } else {
                           connector.postRunnable(()-> discoverServices());
                       }
                   }
               } else {
                   connector.postRunnable(()-> reconnect(this.context, gatt));
               }

          }

          @Override
          public void onServiceChanged(BluetoothGatt gatt) {
               // Only logs the change; services are not discovered again here.
               super.onServiceChanged(gatt);
               LogUtil.print("服务改变：onServiceChanged");
          }

          @Override
          public void onServicesDiscovered(BluetoothGatt gatt, int status) {
               // With any status but GATT_SUCCESS the services go unused and nothing is written.
               if (status == BluetoothGatt.GATT_SUCCESS) {
                    BleConnector.INSTANCE.postRunnable(()-> onServicesReady(this.context));
               }

          }


     }
}
