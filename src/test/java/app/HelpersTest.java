/*
 * Calls the helpers from outside under Robolectric: PermissionUtils against granted and denied
 * permissions and a recorded request, ElevationTint both as read from an activity's theme and as
 * built from explicit values, and CancellationHelper against a Job stub. Each check uses only what
 * a caller sees: return values, the shadow's last request, or the keys a Job is asked for.
 */
package app;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import app.ble.PermissionUtils;
import app.coroutines.CancellationHelper;
import app.coroutines.CoroutineKey;
import coroutine.Job;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import ui.color.ElevationTint;

/** The public helpers, called as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * These must equal the primary and tint colours the app theme supplies, because the theme-read
     * tint is compared with one built from them.
     */
    private static final int PRIMARY = 0xFF1565C0;
    private static final int TINT = 0xFFFF6F00;

    @Test
    public void permissionUtilsChecksAndAsks() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN);
        shadowOf(app).denyPermissions(BLUETOOTH_CONNECT);
        assertTrue(PermissionUtils.hasPermission(app, BLUETOOTH_SCAN));
        assertFalse(PermissionUtils.hasPermission(app, BLUETOOTH_CONNECT));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionUtils.requestPermissions(activity, new String[] {BLUETOOTH_CONNECT}, 7);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertArrayEquals(new String[] {BLUETOOTH_CONNECT}, request.requestedPermissions);

        // Results compare with 0 (granted) and -1 (denied): a denial in any position fails, and an
        // empty array also does not count as all granted.
        assertTrue(PermissionUtils.allGranted(new int[] {0, 0}));
        assertFalse(PermissionUtils.allGranted(new int[] {0, -1}));
        assertFalse(PermissionUtils.allGranted(new int[] {-1, 0}));
        assertFalse(PermissionUtils.allGranted(new int[0]));
    }

    @Test
    public void elevationTintReadsTheAppThemeAndTintsOnlyTheSurface() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Passing the activity's density keeps both tints scaling elevation the same way.
        float density = activity.getResources().getDisplayMetrics().density;
        ElevationTint tint = new ElevationTint(activity);
        assertTrue(tint.isEnabled());
        int tinted = tint.applyTint(Color.WHITE, 8f);
        // Equality with the explicit tint shows the theme supplied enabled, primary, tint and
        // surface colour.
        assertEquals(new ElevationTint(true, PRIMARY, TINT, Color.WHITE, density).blend(Color.WHITE, 8f), tinted);
        assertNotEquals(Color.WHITE, tinted);
        // Only the surface colour is tinted, so red comes back unchanged at the same elevation.
        assertEquals(Color.RED, tint.applyTint(Color.RED, 8f));
        assertEquals(Color.WHITE, new ElevationTint(false, PRIMARY, TINT, Color.WHITE, density).applyTint(Color.WHITE, 8f));
    }

    @Test
    public void elevationAlphaFollowsItsCurve() {
        ElevationTint tint = new ElevationTint(true, PRIMARY, TINT, Color.WHITE, 2f);
        // At density 2 and elevation 8 the expected alpha is 0.0924 within 1e-4; zero or negative
        // elevation gives exactly 0.
        assertEquals(0.0924f, tint.elevationAlpha(8f), 1e-4f);
        assertEquals(0f, tint.elevationAlpha(0f), 0f);
        assertEquals(0f, tint.elevationAlpha(-1f), 0f);
        // A density of zero or below also gives 0, and a huge elevation is expected to cap at 1.
        assertEquals(0f, new ElevationTint(true, PRIMARY, TINT, Color.WHITE, 0f).elevationAlpha(8f), 0f);
        assertEquals(0f, new ElevationTint(true, PRIMARY, TINT, Color.WHITE, -2f).elevationAlpha(8f), 0f);
        assertEquals(1f, tint.elevationAlpha(1e12f), 0f);
    }

    @Test
    public void blendKeepsAlphaAndAddsTheTintLayerOnlyWhenThereIsOne() {
        ElevationTint withTint = new ElevationTint(true, PRIMARY, TINT, Color.WHITE, 2f);
        ElevationTint noTint = new ElevationTint(true, PRIMARY, Color.TRANSPARENT, Color.WHITE, 2f);
        // Blending keeps the input alpha: half-transparent white at alpha 0x80 stays 0x80.
        assertEquals(0x80, Color.alpha(withTint.blend(0x80FFFFFF, 8f)));
        // A transparent tint drops the tint layer and changes the result, yet the primary layer
        // alone still shifts white.
        assertNotEquals(withTint.blend(Color.WHITE, 8f), noTint.blend(Color.WHITE, 8f));
        assertNotEquals(Color.WHITE, noTint.blend(Color.WHITE, 8f));
        assertEquals(Color.WHITE, withTint.blend(Color.WHITE, 0f));
    }

    @Test
    public void cancelLooksUpTheKeyOnceWhateverTheMask() {
        List<Object> lookups = new ArrayList<>();
        // The stub records each key it is asked for and returns null.
        Job job = key -> {
            lookups.add(key);
            return null;
        };
        CancellationHelper.cancel(job, new CancellationException());
        CancellationHelper.cancel(job, new CancellationException(), 0, null);
        CancellationHelper.cancel(job, new CancellationException(), 1, null);
        // Every overload and mask, even with a null cause, must look up the same key exactly once
        // per call, four in all.
        CancellationHelper.cancel(job, null, 0xFE, "unused");
        assertEquals(List.of(CoroutineKey.KEY, CoroutineKey.KEY, CoroutineKey.KEY, CoroutineKey.KEY), lookups);
    }
}
