package cn.drabetra.remote09;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.bluetooth.BleConnector;
import device.IntentExtras;

/**
 * The screen for 09 models: it hands the picked device to BleConnector, which talks BLE.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BleConnector.INSTANCE.connect(this, getIntent().getStringExtra(IntentExtras.EXTRA_ADDRESS));
    }
}
