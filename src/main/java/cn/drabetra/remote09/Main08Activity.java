/*
 * Drives a Bluetooth-linked machine by sending short pipe-delimited text commands and mirrors the
 * machine's replies on screen. onCreate binds the views, registers the connection and data
 * listeners and every click handler, then calls handleIntent; handleIntent saves the address and
 * name from a device-selection intent and connects, while onResume and onActivityResult otherwise
 * reconnect to the saved address. applyDeviceName picks which control set is visible for a device
 * name, and the mode toggle swaps between a manual set and an automatic set. Pattern buttons step
 * through fixed target lists ending in 0, and the speed, spin and frequency controls send T, B and
 * D values derived from two progress bars and a seek bar. The fields modeLabel, customSequence,
 * customCount and manualMode carry state between the handlers.
 */
package cn.drabetra.remote09;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import device.BluetoothHelper;
import device.IntentExtras;
import util.LogUtil;

import java.util.Random;

/**
 * Every view field is bound inside onCreate, so helpers that touch views, such as hideAllViews and
 * applyDeviceName, may only run after that binding; onCreate calls handleIntent as its last step,
 * and onResume and onActivityResult run later, which keeps that order.
 */
public class Main08Activity extends AppCompatActivity {
    // Bluetooth
    BluetoothHelper bluetooth;
    /**
     * Holds the bottom speed as a 1-based level that the user sees; one less is sent as the B
     * value, and the speed buttons keep it between 1 and 13.
     */
    private ProgressBar bottomProgressBar;
    TextView statusText;
    private Button freqButton;
    private SeekBar freqSeekBar;
    private Button speedAddButton;
    private Button speedSubButton;
    private Button spinAddButton;
    private Button spinSubButton;
    /**
     * Holds the top speed as a 1-based level, mirrored in topSpeedText; one less is sent as the T
     * value, kept between 1 and 13 by the speed buttons.
     */
    private ProgressBar topProgressBar;
    private TextView bottomSpeedText;
    private TextView topSpeedText;
    private TextView modeText;
    private TextView customText;
    private TextView customModeText;
    private ToggleButton switchButton;
    /**
     * Shared by the pattern buttons: each handler sets it in its chosen branch before passing it
     * to showModeText.
     */
    private String modeLabel;
    /**
     * Comma-terminated list of the custom points picked so far, such as "3,1,". The custom button
     * resets it to an empty string, and addCustomPoint appends to it.
     */
    private String customSequence;
    private ImageView connIcon;
    private ImageView connBrokenIcon;
    private Button depthButton;
    private Button lineButton;
    private Button randomButton;
    private Button fixPointButton;
    private Button crossPointButton;
    private Button modeToggleButton;
    private Button customButton;
    private Button udAdjustButton;
    private Button lrAdjustButton;
    private ImageButton customPointButton1;
    private ImageButton customPointButton2;
    private ImageButton customPointButton3;
    private ImageButton customPointButton4;
    private ImageButton customPointButton5;
    private ImageButton customPointButton6;
    private ToggleButton udSwingToggle;
    private ToggleButton lrSwingToggle;
    private ImageView ballLeftDownView;
    private ImageView ballCenterDownView;
    private ImageView ballCenterUpView;
    private ImageView ballLeftUpView;
    private ImageView ballRightUpView;
    private ImageView ballRightDownView;
    private ImageView ballCenterView;
    private ImageView arrowLRView;
    private ImageView arrowUDView;
	/**
	 * Set from the selection intent, and only checked for null to decide whether the intent
	 * carries a device.
	 */
	private BluetoothDevice bluetoothDevice;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; 0 means no such
     * press yet.
     */
    private long lastBackPressTime = 0;
    /**
     * Counts custom point clicks since the custom button was last pressed, including clicks
     * rejected after the limit of 20.
     */
    private int customCount;
    private Random random;
    /**
     * True while the manual control set is active; applyDeviceName sets it for the first device
     * case, and the mode toggle flips it.
     */
    private Boolean manualMode;

    /**
     * 处理Intent
     * @param intent
     */
    private void handleIntent(Intent intent)
    {
        // 处理Intent
        try
        {
	        // With no extras at all, the method returns quietly and leaves connecting to onResume,
	        // which uses the saved address.
	        Bundle extras = intent.getExtras();
	        if(extras == null) return ;
	        
			// The device parcelable must be present; without it the address and name extras are
			// ignored.
			bluetoothDevice = extras.getParcelable(IntentExtras.EXTRA_DEVICE);
			if (bluetoothDevice == null) return;
	
			// The address and name are saved before connecting because connect reads the address
			// back through getSavedAddress, and onResume and onActivityResult later reconnect with
			// these saved values.
			saveAddress(extras.getString(IntentExtras.EXTRA_ADDRESS));
	        saveName(extras.getString(IntentExtras.EXTRA_NAME));
	        // A null name makes the String switch in applyDeviceName throw NullPointerException,
	        // which the catch below logs, so connect is then skipped.
	        this.applyDeviceName(extras.getString(IntentExtras.EXTRA_NAME));
	        bluetooth.connect(getSavedAddress());
       } catch (Exception e) {
            // Any failure while handling the intent is only logged and printed; the activity stays
            // open with whatever state was set before the failure.
            LogUtil.log("异常！！！！！！");
            e.printStackTrace();
        }
    }

    /**
     * Runs before onCreate; manualMode starts true, matching the manual control set that
     * applyDeviceName shows for the first device case.
     */
    public Main08Activity() 
	{
		lastBackPressTime = 0;
		customCount = 0;
		random = new Random();
		manualMode = true;
	}
    
    /**
     * 添加自定义轨迹点
     *
     * @param point 击球点
     */
    private void addCustomPoint(final int point) {
        // The count rises even past the limit, so every further click keeps showing the warning
        // until the custom button resets the count.
        customCount++;

        // Up to 20 points are accepted, and each accepted click resends the whole list with a
        // trailing 0. Example: clicking 3 sends "b|M3,0|", then clicking 1 sends "b|M3,1,0|".
        if (customCount <= 20) {
            // The screen shows the same points separated by spaces, for example "3 1 ".
            customModeText.setText(customModeText.getText() + String.format("%s", point) + " ");
            customSequence = customSequence + String.format("%s", point) + ",";
            bluetooth.send("b|M" + customSequence + "0|", false);
        } else {
            Toast.makeText(getApplicationContext(), R.string.customWarning, Toast.LENGTH_SHORT).show();
        }

    }
    
    /**
     * The same name serves as both the preferences file and the key; if nothing was saved yet, a
     * built-in default address is returned.
     */
    private String getSavedAddress() 
	{
		// Restore states
        SharedPreferences settings = getSharedPreferences("BTAddress", MODE_PRIVATE);
		return settings.getString("BTAddress", "98:D3:31:FC:17:20");
	}
    
    /**
     * If nothing was saved, the default name returned here matches the first case in
     * applyDeviceName, so the manual control set is shown.
     */
    private String getSavedName() 
	{
		// Restore states
        SharedPreferences settings = getSharedPreferences("BTName", MODE_PRIVATE);
		return settings.getString("BTName", "TenniSmash08");
	}
	
    /**
     * 隐藏人工控制按钮
     */
    private void hideManualViews() {
        // Hides both the manual buttons and the automatic controls (calibrate buttons and swing
        // toggles), but never the mode toggle; INVISIBLE keeps each view's layout space.
        depthButton.setVisibility(View.INVISIBLE);
        lineButton.setVisibility(View.INVISIBLE);
        crossPointButton.setVisibility(View.INVISIBLE);
        randomButton.setVisibility(View.INVISIBLE);
        fixPointButton.setVisibility(View.INVISIBLE);
        customButton.setVisibility(View.INVISIBLE);
        udAdjustButton.setVisibility(View.INVISIBLE);
        lrAdjustButton.setVisibility(View.INVISIBLE);

        udSwingToggle.setVisibility(View.INVISIBLE);
        lrSwingToggle.setVisibility(View.INVISIBLE);
    }

    /**
     * 隐藏所有图片
     */
    private void hideAllViews() {
        // Hides the six target images, the centre image, both swing arrows, the six custom point
        // buttons and the two custom texts; it leaves the control buttons alone.
        ballLeftDownView.setVisibility(View.INVISIBLE);
        ballCenterDownView.setVisibility(View.INVISIBLE);
        ballRightDownView.setVisibility(View.INVISIBLE);
        ballLeftUpView.setVisibility(View.INVISIBLE);
        ballCenterUpView.setVisibility(View.INVISIBLE);
        ballRightUpView.setVisibility(View.INVISIBLE);
        ballCenterView.setVisibility(View.INVISIBLE);
        arrowLRView.setVisibility(View.INVISIBLE);
        arrowUDView.setVisibility(View.INVISIBLE);

        customPointButton1.setVisibility(View.INVISIBLE);
        customPointButton2.setVisibility(View.INVISIBLE);
        customPointButton3.setVisibility(View.INVISIBLE);
        customPointButton4.setVisibility(View.INVISIBLE);
        customPointButton5.setVisibility(View.INVISIBLE);
        customPointButton6.setVisibility(View.INVISIBLE);

        customText.setVisibility(View.INVISIBLE);
        customModeText.setVisibility(View.INVISIBLE);

    }

    /**
     * 显示模式切换文字
     */
    private void showModeText(String modeText) {
        // Sets the label, then fades it from fully opaque to transparent over 300 ms.
        this.modeText.setText(modeText);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(300);

        // Passing true makes the children of the set share its interpolator.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);

        this.modeText.startAnimation(animationSet);

    }

	/**
	 * commit writes synchronously; its boolean result is not checked.
	 */
	private void saveAddress(String address) {
		SharedPreferences settings = getSharedPreferences("BTAddress", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("BTAddress", address);
        editor.commit();
	}
	
	private void saveName(String name) {
		SharedPreferences settings = getSharedPreferences("BTName", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("BTName", name);
        editor.commit();
	}
	
	/**
	 * Clears every target image and control set, then shows only the set that matches the name; an
	 * unknown name leaves all controls hidden and the mode toggle as it was.
	 */
	private void applyDeviceName(String name) 
	{
		//隐藏所有界面
        hideAllViews();

        hideManualViews();

        // 选择设备
        switch (name) {
            // Only this model gets the manual/auto toggle. It starts in manual mode, so the mode and
            // the toggle's text are set back to manual.
            case "TenniSmash08":
            	manualMode = true;
            	modeToggleButton.setText(R.string.Manual);
            	modeToggleButton.setVisibility(View.VISIBLE);
        		depthButton.setVisibility(View.VISIBLE);
        		lineButton.setVisibility(View.VISIBLE);
        		crossPointButton.setVisibility(View.VISIBLE);
        		randomButton.setVisibility(View.VISIBLE);
        		fixPointButton.setVisibility(View.VISIBLE);
        		customButton.setVisibility(View.VISIBLE);
        		
                // The centre-up image is shown as the starting highlight, the same image the mode
                // toggle shows when it returns to manual mode.
                ballCenterUpView.setVisibility(View.VISIBLE);
            	break;
                
            // The second case shows only the automatic controls and removes the mode toggle with
            // GONE, which frees its layout space; manualMode is not changed here.
            case "TenniSmash06":
            	modeToggleButton.setVisibility(View.GONE);
        		//按钮
                udAdjustButton.setVisibility(View.VISIBLE);
                lrAdjustButton.setVisibility(View.VISIBLE);

                udSwingToggle.setVisibility(View.VISIBLE);
                lrSwingToggle.setVisibility(View.VISIBLE);

                ballCenterView.setVisibility(View.VISIBLE);
            	break;
                
            // The third case shows the same manual set as the first case but without the mode
            // toggle, and it leaves manualMode unchanged.
            case "DrabeTra":
            	modeToggleButton.setVisibility(View.GONE);
        		depthButton.setVisibility(View.VISIBLE);
        		lineButton.setVisibility(View.VISIBLE);
        		crossPointButton.setVisibility(View.VISIBLE);
        		randomButton.setVisibility(View.VISIBLE);
        		fixPointButton.setVisibility(View.VISIBLE);
        		customButton.setVisibility(View.VISIBLE);
        		
                ballCenterUpView.setVisibility(View.VISIBLE);
            	break;
        }
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// 384 and 385 match the request codes passed to startActivityForResult in
    	// onOptionsItemSelected and onResume.
    	switch (requestCode) {
		case 384://搜索蓝牙设备结果
			if(resultCode==Activity.RESULT_OK)
			{
				// The result intent carries the chosen device's extras, so handleIntent saves them
				// and connects.
				handleIntent(data);
			}
			break;
			 
		case 385: //开启蓝牙结果
			 if (resultCode == Activity.RESULT_OK) {
					// The service is set up and started before connect, in the same order onResume
					// uses; the saved name then restores the matching control set.
					bluetooth.setupService();
				    bluetooth.startService(false);
				    bluetooth.connect(getSavedAddress());
				    this.applyDeviceName(getSavedName());
			 } else {
				 // If the user declines to turn Bluetooth on, the activity closes after showing a
				 // toast.
				 Toast.makeText(getApplicationContext(),R.string.btDisable, Toast.LENGTH_SHORT).show();
				 finish();
			 }
			break;
	}
    }

    @Override
    public void onBackPressed() {
        // Exit needs two presses within 2000 ms. Example: presses at 10000 and 11500 ms exit,
        // while presses at 10000 and 12500 ms show the toast again. Because lastBackPressTime
        // starts at 0, the first press always shows the toast.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastBackPressTime > 2000) {
            Toast.makeText(this, R.string.exitConfirm, Toast.LENGTH_SHORT).show();
            lastBackPressTime = currentTime;
        } else {
            finish();
            // System.exit ends the whole process, not only this activity.
            System.exit(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This flag lets the window appear on top of the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);//锁屏时显示
        setContentView(R.layout.activity_main_08);

        topProgressBar = findViewById(R.id.topProgressBar);
        bottomProgressBar = findViewById(R.id.bottomProgressBar);
        statusText = findViewById(R.id.textStatus);


        udAdjustButton = findViewById(R.id.UDAdjbtn);
        lrAdjustButton = findViewById(R.id.LRAdjbtn);

        udSwingToggle = findViewById(R.id.UDSwingTB);
        lrSwingToggle = findViewById(R.id.LRSwingTB);

        customButton = findViewById(R.id.btnZDY);
        customPointButton1 = findViewById(R.id.pointcus1);
        customPointButton2 = findViewById(R.id.pointcus2);
        customPointButton3 = findViewById(R.id.pointcus3);
        customPointButton4 = findViewById(R.id.pointcus4);
        customPointButton5 = findViewById(R.id.pointcus5);
        customPointButton6 = findViewById(R.id.pointcus6);

        customText = findViewById(R.id.customText);
        customModeText = findViewById(R.id.customModeText);

        //initialize bluetooth manager
        bluetooth = new BluetoothHelper(this);
        
        //Check if bluetooth is available on the device
        if (!bluetooth.isBluetoothAvailable()) {
            // finish only schedules the close; onCreate carries on with the rest of the setup
            // below.
            Toast.makeText(getApplicationContext(), R.string.btNotExist, Toast.LENGTH_SHORT).show();
            finish();
        }
        
        connIcon = findViewById(R.id.connIcon);
        connBrokenIcon = findViewById(R.id.connBroken);
        // Starting state: the connection icon blinks and the broken icon is hidden until one of
        // the connection callbacks runs.
        connBrokenIcon.setVisibility(View.INVISIBLE);
        
        // A 250 ms fade that repeats forever in REVERSE mode, so the icon pulses; every connection
        // callback clears it.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(250);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        connIcon.startAnimation(alphaAnimation);
        
        /**
		 * 蓝牙连接监听器
		 */
		bluetooth.setConnectionListener(new BluetoothHelper.ConnectionListener(){
			@Override
            public void onConnected(final String deviceName, final String deviceAddress) 
			{
				// The status query sent next gets a reply through the data listener, which then
				// fills in the speed bars, the frequency and the switch state.
				statusText.setText(getString(R.string.connectTo).concat(deviceName));
				
				bluetooth.send("Q|", false);// 状态查询
				connIcon.setVisibility(View.VISIBLE);
                connBrokenIcon.setVisibility(View.INVISIBLE);
                connIcon.clearAnimation();
			}
			
			@Override
            public void onConnectFailed() 
			{
                // A failed attempt and a later disconnect show the same icons; only the status
                // text differs.
                statusText.setText(R.string.connectFaile);
                connBrokenIcon.setVisibility(View.VISIBLE);
                connIcon.setVisibility(View.INVISIBLE);
                connIcon.clearAnimation();
			}
			
			@Override
            public void onDisconnected() 
			{
                connBrokenIcon.setVisibility(View.VISIBLE);
                connIcon.setVisibility(View.INVISIBLE);
                connIcon.clearAnimation();
                
                statusText.setText(R.string.notConnect);
			}
		});

        bluetooth.setDataListener(new BluetoothHelper.DataListener() {
            // This field is reused across messages and replaced on every call to onData.
            private String[] splitData;

            @Override
            public void onData(byte[] data, String message) {

				/* 解析蓝牙返回的数据 */
                splitData = message.split("\\|");
                for (int i = 0; i < splitData.length; i++) 
				{
					/* 分析指令 */
                    switch (splitData[i].charAt(0)) {
                        // 设置B限速
                        case 'B':
                            // Adding 1 turns the machine's value into the 1-based bar level, the
                            // inverse of the minus 1 applied before sending.
                            bottomProgressBar.setProgress(Integer.parseInt(splitData[i].substring(1)) + 1);
                            bottomSpeedText.setText(String.valueOf(Integer.parseInt(splitData[i].substring(1)) + 1));
                            break;

                        // 设置频率
                        case 'D':
                            // The frequency value is used as the seek bar position without any
                            // offset.
                            freqSeekBar.setProgress(Integer.parseInt(splitData[i].substring(1)));
                            break;

                        // 结果
                        case 'H':
                            // The text after H is passed on as the "totalHit" string extra to
                            // ResultActivity.
                            Intent intent = new Intent(Main08Activity.this, ResultActivity.class);
                            intent.putExtra("totalHit", splitData[i].substring(1));
                            startActivity(intent);
                            break;

                        // 关闭机器
                        case 'N':
                            // setChecked changes the toggle without calling its click listener, so
                            // no start or stop command is echoed back to the machine.
                            switchButton.setChecked(false);
                            break;

                        // 开启机器
                        case 'Y':
                            switchButton.setChecked(true);
                            break;

                        // 设置T限速
                        case 'T':
                            topProgressBar.setProgress(Integer.parseInt(splitData[i].substring(1)) + 1);
                            topSpeedText.setText(String.valueOf(Integer.parseInt(splitData[i].substring(1)) + 1));
                            break;

                    }
                }
            }
        });

        /////////////////////////////////////////////////////////

        // 模式选择
        modeToggleButton = findViewById(R.id.btnSD);
        // Each press hides everything, flips manualMode, sends a fixed target command and shows
        // the other control set.
        modeToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAllViews();
                hideManualViews();

                if (manualMode) //准备进入自动模式
			{
                    manualMode = false;

                    // Switching to automatic mode sends the fixed list "M0,0" and shows the
                    // calibrate and swing controls with the centre image.
                    bluetooth.send("b|M0,0|", false);
                    modeToggleButton.setText(R.string.Program);
                    //按钮
                    udAdjustButton.setVisibility(View.VISIBLE);
                    lrAdjustButton.setVisibility(View.VISIBLE);

                    udSwingToggle.setVisibility(View.VISIBLE);
                    lrSwingToggle.setVisibility(View.VISIBLE);

                    //图片
                    ballCenterView.setVisibility(View.VISIBLE);
                    
                } else //准备进入人工模式
			{
                    manualMode = true;

                    // Returning to manual mode sends the single point 5, which is the same command
                    // the fifth fixed-point step and the custom button send, and it highlights the
                    // centre-up image that goes with point 5.
                    bluetooth.send("b|M5,0|", false);
                    modeToggleButton.setText(R.string.Manual);
                    //按钮
                    depthButton.setVisibility(View.VISIBLE);
                    lineButton.setVisibility(View.VISIBLE);
                    crossPointButton.setVisibility(View.VISIBLE);
                    randomButton.setVisibility(View.VISIBLE);
                    fixPointButton.setVisibility(View.VISIBLE);
                    customButton.setVisibility(View.VISIBLE);

                    //图片
                    ballCenterUpView.setVisibility(View.VISIBLE);
                    
                    // Unchecking with setChecked sends no S or X command, because only clicks
                    // trigger those listeners.
                    udSwingToggle.setChecked(false);
                    lrSwingToggle.setChecked(false);
                }
            }
        });

        /////////////////////////////////////////////////////////

        // 开关 启停
        switchButton = findViewById(R.id.switchButton);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In onClick, isChecked already reflects the new state. Starting sends Y together
                // with the frequency and both speeds. Example: top 13, bottom 7 and frequency 4
                // send "b|Y|D4|T14|B6|".
                if (switchButton.isChecked()) {
                    int sendTopSpeed = topProgressBar.getProgress() - 1;
                    int sendBottomSpeed = bottomProgressBar.getProgress() - 1;

                    // A top or bottom level of 13 gives 12 after the offset, and that is sent as
                    // 14; the speed-up and spin handlers apply the same mapping.
                    if (sendTopSpeed == 12)
                        sendTopSpeed = 14;
                    if (sendBottomSpeed == 12)
                        sendBottomSpeed = 14;

                    bluetooth.send("b|Y|D" + freqSeekBar.getProgress() + "|T" + sendTopSpeed + "|B" + sendBottomSpeed + "|", false);
                } else {
                    //N
                    bluetooth.send("b|N|", false);
                }
            }
        });

        /////////////////////////////////////////////////////////

        // 左右摆动
        lrSwingToggle = findViewById(R.id.LRSwingTB);
        lrSwingToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Left-right swing sends R to start and S to stop, and the arrow image follows the
                // toggle state.
                if (lrSwingToggle.isChecked()) {
                    arrowLRView.setVisibility(View.VISIBLE);
                    bluetooth.send("b|R|", false);
                } else {
                    arrowLRView.setVisibility(View.INVISIBLE);
                    bluetooth.send("b|S|", false);
                }
            }
        });

        // 上下摆动
        udSwingToggle = findViewById(R.id.UDSwingTB);
        udSwingToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up-down swing sends W to start and X to stop, and its arrow image follows the
                // toggle state.
                if (udSwingToggle.isChecked()) {
                    arrowUDView.setVisibility(View.VISIBLE);
                    bluetooth.send("b|W|", false);
                } else {
                    arrowUDView.setVisibility(View.INVISIBLE);
                    bluetooth.send("b|X|", false);
                }
            }
        });

        // 左右校准
        lrAdjustButton = findViewById(R.id.LRAdjbtn);
        lrAdjustButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calibrating first unchecks the swing toggle and hides its arrow, without sending
                // S, and then sends V.
                lrSwingToggle.setChecked(false);
                arrowLRView.setVisibility(View.INVISIBLE);

                bluetooth.send("b|V|", false);
            }
        });

        // 上下校准
        udAdjustButton = findViewById(R.id.UDAdjbtn);
        udAdjustButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the left-right calibrate button, but for the up-down axis,
                // ending with U.
                udSwingToggle.setChecked(false);
                arrowUDView.setVisibility(View.INVISIBLE);
                bluetooth.send("b|U|", false);
            }
        });

        /////////////////////////////////////////////////////////

        // 频率设定
        freqSeekBar = findViewById(R.id.freq_SeekBar);
        // The frequency is sent only when the finger lifts, so a drag sends one command instead of
        // one per step.
        freqSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                bluetooth.send("b|D" + freqSeekBar.getProgress() + "|", false);
            }
        });

        freqButton = findViewById(R.id.freq_button);
        freqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press steps the frequency up and wraps from 10 back to 0. Example: 3
                // becomes 4, and 10 becomes 0.
                if (freqSeekBar.getProgress() == 10) freqSeekBar.setProgress(0);
                else freqSeekBar.setProgress(freqSeekBar.getProgress() + 1);

                bluetooth.send("b|D" + freqSeekBar.getProgress() + "|", false);
            }
        });

        /////////////////////////////////////////////////////////

        // 限速度调节
        topSpeedText = findViewById(R.id.top_speed_text);
        bottomSpeedText = findViewById(R.id.bottom_speed_text);

        // 加速度
        speedAddButton = findViewById(R.id.speed_add_button);
        speedAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If either bar is already at 13, nothing changes, so both bars always move
                // together and keep their gap. Example: top 5 and bottom 8 become 6 and 9, and the
                // handler sends "b|T5|B8|".
                if (topProgressBar.getProgress() == 13 || bottomProgressBar.getProgress() == 13) { //边界检查
                    return;
                }

                if (topProgressBar.getProgress() < 13) {
                    topProgressBar.setProgress(topProgressBar.getProgress() + 1);
                }
                if (bottomProgressBar.getProgress() < 13) {
                    bottomProgressBar.setProgress(bottomProgressBar.getProgress() + 1);
                }

                topSpeedText.setText(String.valueOf(topProgressBar.getProgress()));
                bottomSpeedText.setText(String.valueOf(bottomProgressBar.getProgress()));

                int sendTopSpeed = topProgressBar.getProgress() - 1;
                int sendBottomSpeed = bottomProgressBar.getProgress() - 1;

                if (sendTopSpeed == 12) sendTopSpeed = 14;
                if (sendBottomSpeed == 12) sendBottomSpeed = 14;

                //发送信息
                bluetooth.send("b|" + "T" + sendTopSpeed + "|" + "B" + sendBottomSpeed + "|", false);
            }
        });

        // 减速度
        speedSubButton = findViewById(R.id.speed_sub_button);
        speedSubButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both bars must be above 1. After a decrement the highest level is 12, which
                // sends 11, so the 12-to-14 mapping is never needed here.
                if (topProgressBar.getProgress() == 1 || bottomProgressBar.getProgress() == 1) { //边界检查
                    return;
                }
                if (topProgressBar.getProgress() > 1) {
                    topProgressBar.setProgress(topProgressBar.getProgress() - 1);
                }
                if (bottomProgressBar.getProgress() > 1) {
                    bottomProgressBar.setProgress(bottomProgressBar.getProgress() - 1);
                }

                topSpeedText.setText(String.valueOf(topProgressBar.getProgress()));
                bottomSpeedText.setText(String.valueOf(bottomProgressBar.getProgress()));

                String sendTopSpeed = String.valueOf(topProgressBar.getProgress() - 1);
                String sendBottomSpeed = String.valueOf(bottomProgressBar.getProgress() - 1);

                //发送信息
                bluetooth.send("b|T" + sendTopSpeed + "|B" + sendBottomSpeed + "|", false);
            }
        });

        /////////////////////////////////////////////////////////

        // 旋转速度调节

        //增加
        spinAddButton = findViewById(R.id.spin_add_button);
        spinAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spin moves the bars in opposite directions: top goes up and bottom goes down.
                // The step becomes 2 when top is at 13 or bottom is at 1. Example: top 7 and
                // bottom 7 become 8 and 6 and send T7|B5; top 13 and bottom 6 leave top as it is,
                // lower bottom to 4 and send T14|B3.
                int amount = 1;

                if (topProgressBar.getProgress() == 13 || bottomProgressBar.getProgress() == 1) { //边界检查
                    amount = 2;
                }

                if (topProgressBar.getProgress() < 13) {
                    topProgressBar.setProgress(topProgressBar.getProgress() + amount);
                }
                // Bottom is lowered only while it is above the step, so it never drops below 1.
                if (bottomProgressBar.getProgress() > amount) {
                    bottomProgressBar.setProgress(bottomProgressBar.getProgress() - amount);
                }

                topSpeedText.setText(String.valueOf(topProgressBar.getProgress()));
                bottomSpeedText.setText(String.valueOf(bottomProgressBar.getProgress()));

                //发送信息
                int sendTopSpeed = topProgressBar.getProgress() - 1;
                int sendBottomSpeed = bottomProgressBar.getProgress() - 1;

                // Only the top value is mapped here, since this handler only raises top.
                if (sendTopSpeed == 12) sendTopSpeed = 14;

                bluetooth.send("b|" + "T" + sendTopSpeed + "|" + "B" + sendBottomSpeed + "|", false);
            }
        });

        //减少
        spinSubButton = findViewById(R.id.spin_sub_button);
        spinSubButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of spin up: bottom goes up and top goes down. Example: top 1 and bottom 5
                // give a step of 2, so top stays at 1, bottom becomes 7, and the handler sends
                // T0|B6.
                int amount = 1;

                if (bottomProgressBar.getProgress() == 13 || topProgressBar.getProgress() == 1) { //边界检查
                    amount = 2;
                }

                if (topProgressBar.getProgress() > amount) {
                    topProgressBar.setProgress(topProgressBar.getProgress() - amount);
                }
                if (bottomProgressBar.getProgress() < 13) {
                    bottomProgressBar.setProgress(bottomProgressBar.getProgress() + amount);
                }

                topSpeedText.setText(String.valueOf(topProgressBar.getProgress()));
                bottomSpeedText.setText(String.valueOf(bottomProgressBar.getProgress()));

                //发送信息
                int sendTopSpeed = topProgressBar.getProgress() - 1;
                int sendBottomSpeed = bottomProgressBar.getProgress() - 1;

                // Only the bottom value is mapped here, since this handler only raises bottom.
                if (sendBottomSpeed == 12) sendBottomSpeed = 14;

                bluetooth.send("b|" + "T" + sendTopSpeed + "|" + "B" + sendBottomSpeed + "|", false);
            }
        });

        /////////////////////////////////////////////////////////
        //图片资源
        ballLeftDownView = findViewById(R.id.ballLeftDown);
        ballCenterDownView = findViewById(R.id.ballCenterDown);
        ballCenterUpView = findViewById(R.id.ballCenterUp);
        ballLeftUpView = findViewById(R.id.ballLeftUp);
        ballRightUpView = findViewById(R.id.ballRightUp);
        ballRightDownView = findViewById(R.id.ballRightDown);
        ballCenterView = findViewById(R.id.ballCenter);

        arrowLRView = findViewById(R.id.arrowLR);
        arrowUDView = findViewById(R.id.arrowUD);

        modeText = findViewById(R.id.modeText);


        depthButton = findViewById(R.id.btnSQ);
        depthButton.setOnClickListener(new View.OnClickListener() {
            // Each pattern listener keeps its own step counter, so every button remembers where it
            // is in its cycle even after other buttons are used.
            private int step = 0;

            @Override
            public void onClick(View v) {
                hideAllViews(); //隐藏所有图片
                // Cycles through steps 0, 1, 2 and back to 0. Each step lights a pair of images
                // and sends a two-point list ending in 0, such as "b|M2,5,0|" on the second press.
                switch (step) {
                    case 0: //第一次
                    {
                        modeLabel = getString(R.string.depth) + " 1/3";

                        ballLeftDownView.setVisibility(View.VISIBLE);
                        ballLeftUpView.setVisibility(View.VISIBLE);

                        step = 1;
                        bluetooth.send("b|M1,4,0|", false);
                        break;
                    }
                    case 1: //第二次
                    {
                        modeLabel = getString(R.string.depth) + " 2/3";

                        ballCenterDownView.setVisibility(View.VISIBLE);
                        ballCenterUpView.setVisibility(View.VISIBLE);

                        step = 2;
                        bluetooth.send("b|M2,5,0|", false);
                        break;
                    }
                    case 2: //第三次
                    {
                        modeLabel = getString(R.string.depth) + " 3/3";

                        ballRightDownView.setVisibility(View.VISIBLE);
                        ballRightUpView.setVisibility(View.VISIBLE);

                        step = 0;
                        bluetooth.send("b|M3,6,0|", false);
                        break;
                    }
                }

                // The label shows the current step, for example the depth text followed by " 2/3".
                showModeText(modeLabel); //显示文字
            }
        });

        /////////////////////////////////////////////////////////

        lineButton = findViewById(R.id.btnXL);
        lineButton.setOnClickListener(new View.OnClickListener() {
            private int step = 0;

            @Override
            public void onClick(View v) {
                hideAllViews();//隐藏所有图片
                // Eight steps wrap from 7 back to 0. Steps 2 and 5 send four-point lists that go
                // across and back, such as "1,2,3,2", and the others send pairs.
                switch (step) {
                    case 0: //第一次
                    {
                        modeLabel = getString(R.string.line) + " 1/8";
                        ballLeftDownView.setVisibility(View.VISIBLE);
                        ballCenterDownView.setVisibility(View.VISIBLE);

                        step = 1;
                        bluetooth.send("b|M1,2,0|", false);
                        break;
                    }
                    case 1: //第二次
                    {
                        modeLabel = getString(R.string.line) + " 2/8";
                        ballCenterDownView.setVisibility(View.VISIBLE);
                        ballRightDownView.setVisibility(View.VISIBLE);

                        step = 2;
                        bluetooth.send("b|M2,3,0|", false);
                        break;
                    }
                    case 2: //第三次
                    {
                        modeLabel = getString(R.string.line) + " 3/8";
                        ballLeftDownView.setVisibility(View.VISIBLE);
                        ballCenterDownView.setVisibility(View.VISIBLE);
                        ballRightDownView.setVisibility(View.VISIBLE);

                        step = 3;
                        bluetooth.send("b|M1,2,3,2,0|", false);
                        break;
                    }
                    case 3: //第四次
                    {
                        modeLabel = getString(R.string.line) + " 4/8";
                        ballLeftUpView.setVisibility(View.VISIBLE);
                        ballCenterUpView.setVisibility(View.VISIBLE);

                        step = 4;
                        bluetooth.send("b|M4,5,0|", false);
                        break;
                    }
                    case 4: //第五次
                    {
                        modeLabel = getString(R.string.line) + " 5/8";
                        ballCenterUpView.setVisibility(View.VISIBLE);
                        ballRightUpView.setVisibility(View.VISIBLE);

                        step = 5;
                        bluetooth.send("b|M5,6,0|", false);
                        break;
                    }
                    case 5: //第六次
                    {
                        modeLabel = getString(R.string.line) + " 6/8";
                        ballLeftUpView.setVisibility(View.VISIBLE);
                        ballCenterUpView.setVisibility(View.VISIBLE);
                        ballRightUpView.setVisibility(View.VISIBLE);

                        step = 6;
                        bluetooth.send("b|M4,5,6,5,0|", false);
                        break;
                    }
                    case 6: //第七次
                    {
                        modeLabel = getString(R.string.line) + " 7/8";
                        ballLeftDownView.setVisibility(View.VISIBLE);
                        ballRightDownView.setVisibility(View.VISIBLE);

                        step = 7;
                        bluetooth.send("b|M1,3,0|", false);
                        break;
                    }
                    case 7: //第八次
                    {
                        modeLabel = getString(R.string.line) + " 8/8";
                        ballLeftUpView.setVisibility(View.VISIBLE);
                        ballRightUpView.setVisibility(View.VISIBLE);

                        step = 0;
                        bluetooth.send("b|M4,6,0|", false);

                        break;
                    }
                }
                showModeText(modeLabel); //显示文字
            }
        });

        /////////////////////////////////////////////////////////

        randomButton = findViewById(R.id.btnSJ);
        randomButton.setOnClickListener(new View.OnClickListener() {
            // previousValue lives as long as the listener, so the first point of a new click also
            // differs from the last point of the previous click.
            private int previousValue = 0;
            private int value;
            String command;
            private int count;

            @Override
            public void onClick(View v) {
                hideAllViews(); //隐藏所有图片
                command = "b|M";
                modeLabel = getString(R.string.random);

                ballLeftDownView.setVisibility(View.VISIBLE);
                ballCenterDownView.setVisibility(View.VISIBLE);
                ballRightDownView.setVisibility(View.VISIBLE);

                ballLeftUpView.setVisibility(View.VISIBLE);
                ballCenterUpView.setVisibility(View.VISIBLE);
                ballRightUpView.setVisibility(View.VISIBLE);

                count = 0;
                // Draws that repeat the previous point are thrown away without counting, so the
                // loop can run more than 20 times to collect 20 points from 1 to 6. Example: draws
                // of 3, 3, 5 add only "3,5,".
                while (count < 20) //二十个队列
                {
                    // 产生随机数
                    value = random.nextInt(6) + 1;
                    if (value != previousValue) { //防止连击
                        previousValue = value;

                        command += value + ",";
                        count++;
                    }
                }
                //追加结束标记
                command += "0|";

                // 发送命令
                bluetooth.send(command, false);

                showModeText(modeLabel); //显示文字
            }
        });

        /////////////////////////////////////////////////////////

        fixPointButton = findViewById(R.id.btnDD);
        fixPointButton.setOnClickListener(new View.OnClickListener() {
            // step starts at 5, so the first press shows "6/6" and sends point 6; after that the
            // cycle wraps to 1/6.
            private int step = 5;

            @Override
            public void onClick(View v) {
                hideAllViews(); //隐藏所有图片
                switch (step) {
                    case 0: //第一次
                    {
                        modeLabel = getString(R.string.fixPoint) + " 1/6";
                        ballLeftDownView.setVisibility(View.VISIBLE);

                        step = 1;
                        bluetooth.send("b|M1,0|", false);
                        break;
                    }
                    case 1: //第二次
                    {
                        modeLabel = getString(R.string.fixPoint) + " 2/6";
                        ballCenterDownView.setVisibility(View.VISIBLE);

                        step = 2;
                        bluetooth.send("b|M2,0|", false);
                        break;
                    }
                    case 2: //第三次
                    {
                        modeLabel = getString(R.string.fixPoint) + " 3/6";
                        ballRightDownView.setVisibility(View.VISIBLE);

                        step = 3;
                        bluetooth.send("b|M3,0|", false);
                        break;
                    }
                    case 3: //第四次
                    {
                        modeLabel = getString(R.string.fixPoint) + " 4/6";
                        ballLeftUpView.setVisibility(View.VISIBLE);

                        step = 4;
                        bluetooth.send("b|M4,0|", false);
                        break;
                    }
                    case 4: //第五次
                    {
                        modeLabel = getString(R.string.fixPoint) + " 5/6";
                        ballCenterUpView.setVisibility(View.VISIBLE);

                        step = 5;
                        bluetooth.send("b|M5,0|", false);
                        break;
                    }
                    case 5: //第六次
                    {
                        modeLabel = getString(R.string.fixPoint) + " 6/6";
                        ballRightUpView.setVisibility(View.VISIBLE);

                        step = 0;
                        bluetooth.send("b|M6,0|", false);
                        break;
                    }
                }

                showModeText(modeLabel); //显示文字
            }
        });

        /////////////////////////////////////////////////////////

        crossPointButton = findViewById(R.id.btnJC);
        crossPointButton.setOnClickListener(new View.OnClickListener() {
            private int step = 0;

            @Override
            public void onClick(View v) {
                hideAllViews(); //隐藏所有图片
                // Six steps each pair a lower target with an upper one on a different column and
                // send that two-point list, wrapping from step 5 back to 0.
                switch (step) {
                    case 0: //第一次
                    {
                        modeLabel = getString(R.string.crossPoint) + " 1/6";
                        ballLeftDownView.setVisibility(View.VISIBLE);
                        ballCenterUpView.setVisibility(View.VISIBLE);

                        step = 1;
                        bluetooth.send("b|M1,5,0|", false);
                        break;
                    }
                    case 1: //第二次
                    {
                        modeLabel = getString(R.string.crossPoint) + " 2/6";
                        ballCenterDownView.setVisibility(View.VISIBLE);
                        ballLeftUpView.setVisibility(View.VISIBLE);

                        step = 2;
                        bluetooth.send("b|M2,4,0|", false);
                        break;
                    }
                    case 2: //第三次
                    {
                        modeLabel = getString(R.string.crossPoint) + " 3/6";
                        ballCenterDownView.setVisibility(View.VISIBLE);
                        ballRightUpView.setVisibility(View.VISIBLE);

                        step = 3;
                        bluetooth.send("b|M2,6,0|", false);
                        break;
                    }
                    case 3: //第四次
                    {
                        modeLabel = getString(R.string.crossPoint) + " 4/6";
                        ballRightDownView.setVisibility(View.VISIBLE);
                        ballCenterUpView.setVisibility(View.VISIBLE);

                        step = 4;
                        bluetooth.send("b|M3,5,0|", false);
                        break;
                    }
                    case 4: //第五次
                    {
                        modeLabel = getString(R.string.crossPoint) + " 5/6";
                        ballLeftDownView.setVisibility(View.VISIBLE);
                        ballRightUpView.setVisibility(View.VISIBLE);

                        step = 5;
                        bluetooth.send("b|M1,6,0|", false);
                        break;
                    }
                    case 5: //第六次
                    {
                        modeLabel = getString(R.string.crossPoint) + " 6/6";
                        ballRightDownView.setVisibility(View.VISIBLE);
                        ballLeftUpView.setVisibility(View.VISIBLE);

                        step = 0;
                        bluetooth.send("b|M3,4,0|", false);
                        break;
                    }
                }
                showModeText(modeLabel);//显示文字
            }
        });

        /////////////////////////////////////////////////////////

        customButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAllViews(); //隐藏所有图片

                // Sends the single point 5 first, then shows the six point buttons and clears the
                // sequence, the count and the displayed list, so the next point starts a new list.
                bluetooth.send("b|M5,0|", false);

                //显示自定义轨迹规划点
                Toast.makeText(getApplicationContext(), R.string.customHint, Toast.LENGTH_LONG).show();

                customPointButton1.setVisibility(View.VISIBLE);
                customPointButton2.setVisibility(View.VISIBLE);
                customPointButton3.setVisibility(View.VISIBLE);
                customPointButton4.setVisibility(View.VISIBLE);
                customPointButton5.setVisibility(View.VISIBLE);
                customPointButton6.setVisibility(View.VISIBLE);

                // 显示TextView
                customText.setVisibility(View.VISIBLE);
                customModeText.setVisibility(View.VISIBLE);

                customModeText.setText("");
                customSequence = "";
                customCount = 0;
            }
        });

        // Each of the six buttons passes its own number from 1 to 6 to addCustomPoint.
        customPointButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCustomPoint(1);
            }
        });

        customPointButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCustomPoint(2);
            }
        });

        customPointButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCustomPoint(3);
            }
        });

        customPointButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCustomPoint(4);
            }
        });

        customPointButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCustomPoint(5);
            }
        });

        customPointButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCustomPoint(6);
            }
        });

        // This runs last so that every view and listener already exists before applyDeviceName and
        // connect are called.
        handleIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The menu holds the connect item that onOptionsItemSelected handles.
        inflater.inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Stops the Bluetooth service when the activity is destroyed, whether or not a connection
        // is open.
        bluetooth.stopService();
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
	    // A new intent carrying a device reconnects to it and switches the control set without
	    // recreating the activity.
	    handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.menu_connect) {

                // Drops the current link before opening the device list; the list's result comes
                // back as request 384 and goes through handleIntent.
                bluetooth.disconnect();
                bluetooth.setDeviceTarget(false);

                // 连接其它设备
                Intent intent = new Intent(getApplicationContext(), DeviceList.class);
                // Localized labels are passed as extras for the list screen to display.
                intent.putExtra("bluetooth_devices", getString(R.string.bluetooth_devices));
                intent.putExtra("no_devices_found", getString(R.string.no_devices_found));
                intent.putExtra("scanning", getString(R.string.scanning));
                intent.putExtra("scan_for_devices", getString(R.string.scan_for_devices));
                intent.putExtra("select_device", getString(R.string.select_device));
                startActivityForResult(intent, 384);
            }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
    	// Runs after onCreate and after every return to the activity.
    	super.onResume();
    	
        // Start the Bluetooth services
        if (!bluetooth.isBluetoothEnabled())
		{//蓝牙未开启时请求开启蓝牙
			// If Bluetooth is off, the user is asked to enable it, and the rest of the setup waits
			// for the 385 result in onActivityResult.
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intent, 385);
		} else {
			// The service is created only when it is not already available, so returning to the
			// activity does not restart it or reconnect each time; the saved name restores the
			// matching control set.
			if(!bluetooth.isServiceAvailable())
			{
				bluetooth.setupService();
				bluetooth.startService(false);
				bluetooth.connect(getSavedAddress());

				this.applyDeviceName(getSavedName());
			}
		}
    }
}
