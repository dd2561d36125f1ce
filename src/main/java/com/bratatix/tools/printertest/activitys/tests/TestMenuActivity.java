/*
 * A menu screen whose buttons each open another test screen with an explicit Intent. The tapped
 * view's id is matched in a switch, and each matching case starts one activity.
 */
package com.bratatix.tools.printertest.activitys.tests;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.tools.printertest.R;

public class TestMenuActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_menu_activity_layout);
        findViewById(R.id.buttonTestPrint).setOnClickListener(this);
        findViewById(R.id.buttonTestQuery).setOnClickListener(this);
        findViewById(R.id.buttonTestHardware).setOnClickListener(this);
        findViewById(R.id.buttonTestLabel).setOnClickListener(this);
        // This button gets the listener, but the switch below has no case for its id, so a tap
        // falls through and does nothing.
        findViewById(R.id.buttonTestBlackMarker).setOnClickListener(this);
        findViewById(R.id.buttonTestCmd).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids with no case leave the switch without starting anything.
        switch (v.getId()) {
            case R.id.buttonTestPrint:
                startActivity(new Intent(this, TestPrintActivity.class));
                break;
            case R.id.buttonTestQuery:
                startActivity(new Intent(this, TestQueryActivity.class));
                break;
            case R.id.buttonTestHardware:
                startActivity(new Intent(this, TestHardwareActivity.class));
                break;
            case R.id.buttonTestLabel:
                startActivity(new Intent(this, TestLabelActivity.class));
                break;
            case R.id.buttonTestCmd:
                startActivity(new Intent(this, TestCmdActivity.class));
                break;
        }
    }
}
