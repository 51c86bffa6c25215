package util;

import java.util.UUID;

public abstract class BleUuids {
     /**
      * The writable characteristic of the 0x18F0 service.
      */
     public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb");
}
