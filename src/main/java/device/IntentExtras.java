package device;

/**
 * Extras with which a picked device reaches the remote screens.
 */
public abstract class IntentExtras {
     public static final String EXTRA_ADDRESS = "device_address";
     public static final String EXTRA_NAME = "device_name";
     public static final String EXTRA_DEVICE = "device";
}
