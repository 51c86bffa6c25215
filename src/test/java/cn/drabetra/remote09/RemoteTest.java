/*
 * Drives the remote activity under Robolectric against a scripted Machine. Each test connects
 * through start() or builds its own activity, feeds replies with machine.say, clicks views, and
 * then checks two things: the screen, and the exact text the remote wrote back, read with
 * machine.heard. The Machine made in setUp is the one a fresh activity connects to. Tests that
 * change model make another Machine and deliver a picked-device intent through newIntent. Every
 * command the remote sends in these tests, apart from the initial "Q|", starts with "b|".
 */
package cn.drabetra.remote09;

import static cn.drabetra.remote09.Machine.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import app.ble.JournalStore;
import device.IntentExtras;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** The remote screen, run from the launcher against a machine played over the serial link. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    private Machine machine;
    private ActivityController<Main08Activity> controller;
    private Main08Activity remote;

    @Before
    public void setUp() throws Exception {
        // The address and the name TenniSmash08 must match the device the activity connects to on
        // start, because start() waits for the status text "Connected to TenniSmash08".
        machine = new Machine(Machine.ADDRESS, "TenniSmash08");
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(Main08Activity.class).setup();
        remote = controller.get();
        // await polls until the status text appears, so the connection has finished before the
        // next step asserts that "Q|" was the first thing sent.
        await(() -> text(R.id.textStatus).equals("Connected to TenniSmash08"));
        assertEquals("Q|", machine.heard());
    }

    private String text(int id) {
        return ((TextView) remote.findViewById(id)).getText().toString();
    }

    private int progress(int id) {
        return ((ProgressBar) remote.findViewById(id)).getProgress();
    }

    private boolean shown(int id) {
        return remote.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns what the remote wrote after the click, or an empty string when the click sends
     * nothing.
     */
    private String click(int id) throws Exception {
        remote.findViewById(id).performClick();
        return machine.heard();
    }

    /**
     * Carries the address, the name and the adapter's BluetoothDevice for that address, the extras
     * the activity reads when a device is picked.
     */
    private static Intent picked(String address, String name) {
        return new Intent().putExtra(IntentExtras.EXTRA_ADDRESS, address).putExtra(IntentExtras.EXTRA_NAME, name)
                .putExtra(IntentExtras.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }

    @Test
    public void startConnectsToTheSavedMachine() throws Exception {
        start();
        assertTrue(shown(R.id.connIcon));
        assertFalse(shown(R.id.connBroken));
        assertTrue(shown(R.id.btnSD));
        assertTrue(shown(R.id.ballCenterUp));
    }

    @Test
    public void refusedAndLostLinksShowTheBrokenIcon() throws Exception {
        start();
        machine.hangUp();
        await(() -> text(R.id.textStatus).equals("Not connected"));
        assertTrue(shown(R.id.connBroken));
        assertFalse(shown(R.id.connIcon));

        // Closing the machine's socket before building a fresh activity makes its connect attempt
        // fail, so the status reads "Connection failed" rather than the "Not connected" seen after
        // a hang-up.
        machine.socket.close();
        remote = Robolectric.buildActivity(Main08Activity.class).setup().get();
        await(() -> text(R.id.textStatus).equals("Connection failed"));
        assertTrue(shown(R.id.connBroken));
        assertFalse(shown(R.id.connIcon));
    }

    @Test
    public void repliesUpdateTheScreen() throws Exception {
        start();
        // The bars show the reply value plus one: B6 puts 7 on the bottom bar and T8 puts 9 on the
        // top. D3 sets the seek bar to 3 directly, and Y checks the power toggle.
        machine.say("B6|T8|D3|Y|");
        assertEquals(7, progress(R.id.bottomProgressBar));
        assertEquals("7", text(R.id.bottom_speed_text));
        assertEquals(9, progress(R.id.topProgressBar));
        assertEquals("9", text(R.id.top_speed_text));
        assertEquals(3, progress(R.id.freq_SeekBar));
        ToggleButton power = remote.findViewById(R.id.switchButton);
        assertTrue(power.isChecked());
        machine.say("N");
        assertFalse(power.isChecked());
        // Replies only update the screen; none of them makes the remote send anything.
        assertEquals("", machine.heard());

        // H followed by a count opens ResultActivity and passes the count on as the string extra
        // totalHit.
        machine.say("H25");
        Intent result = shadowOf(remote).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("25", result.getStringExtra("totalHit"));
    }

    @Test
    public void switchSendsTheWholeState() throws Exception {
        start();
        machine.say("B6|T12|D3|N|");
        // With power off, the click turns it on and sends power, frequency, top and bottom in that
        // order. The second click sends only N.
        assertEquals("b|Y|D3|T14|B6|", click(R.id.switchButton));
        assertEquals("b|N|", click(R.id.switchButton));
    }

    @Test
    public void speedMovesBothBarsWithinTheLimits() throws Exception {
        start();
        machine.say("T10|B3|");
        // Each add raises both bars. The third press sends nothing, which leaves the top bar at
        // 13.
        assertEquals("b|T11|B4|", click(R.id.speed_add_button));
        assertEquals("b|T14|B5|", click(R.id.speed_add_button));
        assertEquals("", click(R.id.speed_add_button));
        assertEquals(13, progress(R.id.topProgressBar));
        assertEquals("b|T11|B4|", click(R.id.speed_sub_button));
        assertEquals("12", text(R.id.top_speed_text));
        // At T0 subtraction is refused, so nothing is sent and the bottom bar keeps B6's value of
        // 7.
        machine.say("T0|B6|");
        assertEquals("", click(R.id.speed_sub_button));
        assertEquals(7, progress(R.id.bottomProgressBar));
    }

    @Test
    public void spinMovesTheBarsApartWithAStepOfTwoAtALimit() throws Exception {
        start();
        machine.say("T8|B6|");
        // From T8,B6 spin add raises top by one and lowers bottom by one, giving T9,B5. From
        // T12,B4 both move by two to T14,B2, and the bottom text then reads 3.
        assertEquals("b|T9|B5|", click(R.id.spin_add_button));
        machine.say("T12|B4|");
        assertEquals("b|T14|B2|", click(R.id.spin_add_button));
        assertEquals("3", text(R.id.bottom_speed_text));
        assertEquals("b|T11|B3|", click(R.id.spin_sub_button));
        machine.say("T0|B3|");
        // With top already at 0, spin sub leaves top in place and moves only the bottom, by two,
        // from B3 to B5.
        assertEquals("b|T0|B5|", click(R.id.spin_sub_button));
        machine.say("T5|B11|");
        assertEquals("b|T4|B14|", click(R.id.spin_sub_button));
    }

    @Test
    public void frequencyCyclesAndTheSeekBarSendsOnRelease() throws Exception {
        start();
        machine.say("D9");
        // The frequency button steps D9 to D10, and the next press wraps to D0.
        assertEquals("b|D10|", click(R.id.freq_button));
        assertEquals("b|D0|", click(R.id.freq_button));
        SeekBar seekBar = remote.findViewById(R.id.freq_SeekBar);
        // setProgress alone sends nothing. D4 is sent only when onStopTrackingTouch reports the
        // release.
        seekBar.setProgress(4);
        assertEquals("", machine.heard());
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("b|D4|", machine.heard());
    }

    @Test
    public void modeToggleSwingAndCalibrate() throws Exception {
        start();
        // Entering program mode sends M0,0 and relabels the button "Program". It shows the swing
        // and adjust controls and the centre ball, and hides the drill buttons.
        assertEquals("b|M0,0|", click(R.id.btnSD));
        assertEquals("Program", text(R.id.btnSD));
        assertTrue(shown(R.id.UDAdjbtn) && shown(R.id.LRSwingTB) && shown(R.id.ballCenter));
        assertFalse(shown(R.id.btnSQ) || shown(R.id.btnZDY));

        assertEquals("b|R|", click(R.id.LRSwingTB));
        assertTrue(shown(R.id.arrowLR));
        assertEquals("b|S|", click(R.id.LRSwingTB));
        assertFalse(shown(R.id.arrowLR));
        assertEquals("b|W|", click(R.id.UDSwingTB));
        assertTrue(shown(R.id.arrowUD));
        // The UD adjust button sends U and also unchecks UD swing and hides its arrow. The LR
        // adjust button does the same for the LR side with V.
        assertEquals("b|U|", click(R.id.UDAdjbtn));
        assertFalse(((ToggleButton) remote.findViewById(R.id.UDSwingTB)).isChecked() || shown(R.id.arrowUD));
        click(R.id.LRSwingTB);
        assertEquals("b|V|", click(R.id.LRAdjbtn));
        assertFalse(((ToggleButton) remote.findViewById(R.id.LRSwingTB)).isChecked());

        // Leaving program mode sends M5,0 and restores the drill buttons and the upper ball.
        assertEquals("b|M5,0|", click(R.id.btnSD));
        assertEquals("Manual", text(R.id.btnSD));
        assertTrue(shown(R.id.btnSQ) && shown(R.id.btnZDY) && shown(R.id.ballCenterUp));
        assertFalse(shown(R.id.UDAdjbtn) || shown(R.id.ballCenter));
    }

    @Test
    public void drillsStepThroughTheirStagesAndWrap() throws Exception {
        start();
        // Each row holds a button id, the mode text expected once the loop ends, and then the
        // point lists that successive presses send.
        Object[][] drills = {
            {R.id.btnSQ, "Depth 1/3", "1,4", "2,5", "3,6"},
            {R.id.btnXL, "Line 1/8", "1,2", "2,3", "1,2,3,2", "4,5", "5,6", "4,5,6,5", "1,3", "4,6"},
            {R.id.btnJC, "Cross 1/6", "1,5", "2,4", "2,6", "3,5", "1,6", "3,4"},
            {R.id.btnDD, "Fixed point 6/6", "6", "1", "2", "3", "4", "5"},
        };
        for (Object[] drill : drills) {
            for (int stage = 2; stage <= drill.length; stage++) {
                // stage runs from 2 to the row length, so a row with n lists gets n+1 presses, and
                // the last press expects drill[2] again to prove the drill wraps. For btnSQ the
                // presses send 1,4 then 2,5 then 3,6 then 1,4, which leaves "Depth 1/3".
                assertEquals("b|M" + drill[stage < drill.length ? stage : 2] + ",0|", click((int) drill[0]));
            }
            assertEquals(drill[1], text(R.id.modeText));
        }
        // After the loop the fixed-point drill has wrapped back to point 6, and of the balls
        // checked only the right-up one is shown.
        assertTrue(shown(R.id.ballRightUp));
        assertFalse(shown(R.id.ballLeftDown) || shown(R.id.ballCenterUp) || shown(R.id.ballRightDown));
    }

    @Test
    public void randomSendsTwentyPointsNeverOneTwiceInARow() throws Exception {
        start();
        for (int run = 0; run < 20; run++) {
            String sent = click(R.id.btnSJ);
            // The expected message is "b|M", then twenty digits from 1 to 6 each followed by a
            // comma, then "0|".
            assertTrue(sent, sent.matches("b\\|M([1-6],){20}0\\|"));
            // The digits sit at offsets 3, 5 and so on up to 41. The last i is 39, so every
            // adjacent pair is compared, 19 comparisons in all.
            for (int i = 3; i < 41; i += 2) {
                assertNotEquals(sent, sent.charAt(i), sent.charAt(i + 2));
            }
        }
        assertEquals("Random", text(R.id.modeText));
    }

    @Test
    public void customPointsBuildADrillOfAtMostTwenty() throws Exception {
        start();
        // Opening custom mode sends M5,0 before any point is chosen and shows the six point
        // buttons with their text.
        assertEquals("b|M5,0|", click(R.id.btnZDY));
        assertTrue(shown(R.id.pointcus1) && shown(R.id.pointcus6) && shown(R.id.customModeText));
        assertEquals("b|M1,0|", click(R.id.pointcus1));
        assertEquals("b|M1,4,0|", click(R.id.pointcus4));
        String last = "";
        // These are the presses for points 3 to 20, eighteen presses in all. Each one resends the
        // whole list so far, so last holds all twenty points.
        for (int i = 3; i <= 20; i++) {
            last = click(R.id.pointcus2);
        }
        assertEquals("b|M1,4," + "2,".repeat(18) + "0|", last);
        // A twenty-first point sends nothing and raises a toast. The chosen points stay listed,
        // separated by spaces.
        assertEquals("", click(R.id.pointcus3));
        assertEquals("No more than 20 points", ShadowToast.getTextOfLatestToast());
        assertTrue(text(R.id.customModeText).startsWith("1 4 2 "));
    }

    @Test
    public void pickedModelShowsItsControlsAndIsSavedForTheNextStart() throws Exception {
        start();
        // The second Machine listens at the 06 address, so the picked intent can connect to it.
        new Machine("00:11:22:33:44:06", "TenniSmash06");
        controller.newIntent(picked("00:11:22:33:44:06", "TenniSmash06"));
        await(() -> text(R.id.textStatus).equals("Connected to TenniSmash06"));
        assertFalse(shown(R.id.btnSD) || shown(R.id.btnSQ));
        assertTrue(shown(R.id.UDSwingTB) && shown(R.id.LRAdjbtn) && shown(R.id.ballCenter));

        // A fresh activity reconnects to TenniSmash06 and uses that model's layout, which shows
        // the pick was stored.
        remote = Robolectric.buildActivity(Main08Activity.class).setup().get();
        await(() -> text(R.id.textStatus).equals("Connected to TenniSmash06"));
        assertEquals(View.GONE, remote.findViewById(R.id.btnSD).getVisibility());
        assertTrue(shown(R.id.ballCenter));
    }

    @Test
    public void menuConnectOpensTheDeviceListAndConnectsThePick() throws Exception {
        start();
        shadowOf(remote).clickMenuItem(R.id.menu_connect);
        // Choosing connect drops the current link before the device list opens.
        assertFalse(machine.socket.isConnected());
        IntentForResult list = shadowOf(remote).getNextStartedActivityForResult();
        assertEquals(384, list.requestCode);
        assertEquals(DeviceList.class.getName(), list.intent.getComponent().getClassName());
        // The device list gets its labels as string extras; only select_device is checked for
        // exact text.
        for (String extra : new String[] {"bluetooth_devices", "no_devices_found", "scanning", "scan_for_devices"}) {
            assertNotNull(list.intent.getStringExtra(extra));
        }
        assertEquals("Select a device to connect", list.intent.getStringExtra("select_device"));

        // Resets Robolectric's Bluetooth device shadow state before the next Machine is made.
        ShadowBluetoothDevice.reset();
        machine = new Machine("00:11:22:33:44:55", "DrabeTra");
        controller.newIntent(picked("00:11:22:33:44:55", "DrabeTra"));
        await(() -> text(R.id.textStatus).equals("Connected to DrabeTra"));
        assertEquals("Q|", machine.heard());
        // A device name that is neither model gets the drill buttons but no program toggle.
        assertEquals(View.GONE, remote.findViewById(R.id.btnSD).getVisibility());
        assertTrue(shown(R.id.btnSQ) && shown(R.id.ballCenterUp));
    }

    @Test
    public void bluetoothOffAsksToEnableItAndBackAsksBeforeExit() throws Exception {
        // With the adapter disabled, setup asks to enable it using request code 385. Cancelling
        // shows a toast and finishes the activity.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Main08Activity refused = Robolectric.buildActivity(Main08Activity.class).setup().get();
        IntentForResult ask = shadowOf(refused).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        assertEquals(385, ask.requestCode);
        shadowOf(refused).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth was not turned on", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        // The adapter is still disabled, so this activity asks too. Enabling it and then returning
        // RESULT_OK lets it go on to connect.
        remote = Robolectric.buildActivity(Main08Activity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(remote).receiveResult(shadowOf(remote).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        await(() -> text(R.id.textStatus).equals("Connected to TenniSmash08"));
        assertTrue(shown(R.id.btnSD) && shown(R.id.ballCenterUp));
        // The first back press only warns and leaves the activity running.
        remote.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(remote.isFinishing());
    }

    @Test
    public void resultScreenLogsTheTotalAndSumsEachWindow() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Constructing JournalStore creates the journal database, so rows can be inserted into it
        // directly.
        new JournalStore(app);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("journal").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        long day = 24 * 60 * 60 * 1000L;
        // Inserts rows that are 3, 10 and 40 days old, each with num equal to its age in days.
        for (int days : new int[] {3, 10, 40}) {
            db.execSQL("INSERT INTO journal(dt,num) VALUES(?,?)", new Object[] {System.currentTimeMillis() - days * day, days});
        }
        db.close();
        ActivityController<ResultActivity> screen = Robolectric.buildActivity(ResultActivity.class, new Intent().putExtra("totalHit", "25")).setup();
        // The screen logs 25 now. Today shows 25, the week shows 25+3=28, and the month shows
        // 25+3+10=38, leaving out the 40-day row. The same sums after recreate show that
        // re-creation does not log the total a second time.
        for (Activity result : new Activity[] {screen.get(), screen.recreate().get()}) {
            assertEquals("25", ((TextView) result.findViewById(R.id.totalHit)).getText().toString());
            assertEquals("25", ((TextView) result.findViewById(R.id.todayHit)).getText().toString());
            assertEquals("28", ((TextView) result.findViewById(R.id.weekHit)).getText().toString());
            assertEquals("38", ((TextView) result.findViewById(R.id.monthHit)).getText().toString());
        }
    }
}
