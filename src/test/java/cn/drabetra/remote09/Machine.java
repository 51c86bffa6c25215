package cn.drabetra.remote09;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Plays a ball machine at the far end of the RFCOMM socket that Robolectric hands the app: reads
 * what the app sent and feeds it replies. The phone's Bluetooth is on and knows the machine's name.
 */
final class Machine {
    static final String ADDRESS = "98:D3:31:FC:17:20";
    final BluetoothSocket socket;

    Machine(String address, String name) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
    }

    /** What the app has sent since the last call. */
    String heard() throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        return new String(sink.readNBytes(sink.available()), UTF_8);
    }

    /** Sends one reply line and waits until the app has read it and handled it. */
    void say(String line) throws Exception {
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        feeder.write((line + "\r\n").getBytes(UTF_8));
        feeder.flush();
        InputStream appSide = socket.getInputStream();
        await(() -> {
            try {
                return appSide.available() == 0;
            } catch (IOException e) {
                return false;
            }
        });
    }

    /** Ends the link from the machine's side. */
    void hangUp() throws IOException {
        shadowOf(socket).getInputStreamFeeder().close();
    }

    /** Runs the main looper until done holds (the app's Bluetooth threads post to it). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
