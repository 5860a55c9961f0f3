/*
 * Stand-in for the WebRTC call screen (a media engine, not rebuilt): it shows the call and, when it
 * finishes, broadcasts the call-ended intent (com.threebytes.wrtc.CALL_ENDED) with the call's
 * extras and its measured duration.
 */
package com.threebytes.wrtc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CallActivity extends Activity {

    public static final String ACTION_CALL_ENDED = "com.threebytes.wrtc.CALL_ENDED";

    private long startedAt;
    private boolean ended = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startedAt = SystemClock.elapsedRealtime();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(this);
        label.setText("In call with " + getIntent().getStringExtra("com.threebytes.wrtc.REMOTE_CLIENT_ID"));
        layout.addView(label);
        Button end = new Button(this);
        end.setText("End call");
        end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(end);
        setContentView(layout);
    }

    @Override
    public void finish() {
        if (!ended) {
            ended = true;
            int seconds = (int) ((SystemClock.elapsedRealtime() - startedAt) / 1000);
            Intent ended = new Intent(ACTION_CALL_ENDED);
            ended.setPackage(getPackageName());
            ended.putExtras(getIntent());
            ended.putExtra("com.threebytes.wrtc.CALL_TIMER", seconds);
            ended.putExtra("com.threebytes.wrtc.CALL_TIMER_STRING",
                    String.format("%02d:%02d", seconds / 60, seconds % 60));
            sendBroadcast(ended);
        }
        super.finish();
    }
}
