package device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The remote screen's classic Bluetooth serial link (SPP over RFCOMM). One link at a time; it is
 * opened and read off the main thread, and the listeners run on the main thread.
 */
@SuppressLint("MissingPermission")
public class BluetoothHelper {
     private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

     public interface ConnectionListener {
          void onConnected(String deviceName, String deviceAddress);

          void onConnectFailed();

          void onDisconnected();
     }

     public interface DataListener {
          void onData(byte[] data, String message);
     }

     private final BluetoothAdapter adapter;
     private final Handler mainHandler = new Handler(Looper.getMainLooper());
     private ConnectionListener connectionListener;
     private DataListener dataListener;
     private boolean serviceAvailable;
     private volatile BluetoothSocket socket;

     public BluetoothHelper(Context context) {
          this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
     }

     public boolean isBluetoothAvailable() {
          return adapter != null;
     }

     public boolean isBluetoothEnabled() {
          return adapter != null && adapter.isEnabled();
     }

     public void setConnectionListener(ConnectionListener listener) {
          this.connectionListener = listener;
     }

     public void setDataListener(DataListener listener) {
          this.dataListener = listener;
     }

     public void setupService() {
          serviceAvailable = true;
     }

     public boolean isServiceAvailable() {
          return serviceAvailable;
     }

     /**
      * Starts the service for the kind of peer that setDeviceTarget names.
      */
     public void startService(boolean android) {
          setDeviceTarget(android);
     }

     /**
      * Chooses the kind of peer alone. The machine is a serial-port peer (false), the one kind
      * that this link opens, with the SPP UUID.
      */
     public void setDeviceTarget(boolean android) {
     }

     /**
      * Opens the link to address once the service is set up. Success gives onConnected, failure
      * onConnectFailed; then each message up to CR or LF goes to the data listener, and the end of
      * the link gives onDisconnected.
      */
     public void connect(String address) {
          if (!serviceAvailable) {
               return;
          }
          final BluetoothDevice device = adapter.getRemoteDevice(address);
          new Thread(new Runnable() {
               @Override
               public void run() {
                    BluetoothSocket link;
                    try {
                         link = device.createRfcommSocketToServiceRecord(SPP_UUID);
                         link.connect();
                    } catch (IOException e) {
                         mainHandler.post(() -> connectionListener.onConnectFailed());
                         return;
                    }
                    socket = link;
                    String name = device.getName();
                    mainHandler.post(() -> connectionListener.onConnected(name, device.getAddress()));
                    read(link);
                    mainHandler.post(() -> connectionListener.onDisconnected());
               }
          }).start();
     }

     private void read(BluetoothSocket link) {
          ByteArrayOutputStream message = new ByteArrayOutputStream();
          try {
               InputStream in = link.getInputStream();
               for (int b = in.read(); b >= 0; b = in.read()) {
                    if (b != '\r' && b != '\n') {
                         message.write(b);
                    } else if (message.size() > 0) {
                         byte[] data = message.toByteArray();
                         message.reset();
                         mainHandler.post(() -> dataListener.onData(data, new String(data, StandardCharsets.UTF_8)));
                    }
               }
          } catch (IOException e) {
               // The link has ended.
          }
     }

     /**
      * Writes text, with CR LF when crlf is true, to the open link. Without a link nothing is sent.
      */
     public void send(String text, boolean crlf) {
          BluetoothSocket link = socket;
          if (link == null) {
               return;
          }
          try {
               link.getOutputStream().write((crlf ? text + "\r\n" : text).getBytes(StandardCharsets.UTF_8));
          } catch (IOException e) {
               // A broken link ends the reader too, which reports it.
          }
     }

     public void disconnect() {
          BluetoothSocket link = socket;
          socket = null;
          if (link != null) {
               try {
                    link.close();
               } catch (IOException e) {
                    // Closed either way.
               }
          }
     }

     public void stopService() {
          disconnect();
          serviceAvailable = false;
     }
}
