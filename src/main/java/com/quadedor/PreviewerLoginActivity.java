package com.quadedor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Button;
import android.view.View;

import com.quadedor.manager.SharedPreferencesManager;

/**
 * Previewer flavour only: asks for the content host to preview, stores it as the dynamic host and
 * starts the splash again. SplashActivity opens it while no host is stored.
 */
public class PreviewerLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText hostEditText = new EditText(this);
        Button acceptButton = new Button(this);
        acceptButton.setText(R.string.accept);
        layout.addView(hostEditText);
        layout.addView(acceptButton);
        setContentView(layout);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String host = hostEditText.getText().toString().trim();
                // Empty or whitespace-only input is ignored, so the button does nothing until a
                // host is typed.
                if (host.length() > 0) {
                    SharedPreferencesManager.getInstance().setDynamicHost(host);
                    // The splash starts again so that it reads the host just stored. Finishing
                    // removes this screen, so Back cannot return to it.
                    startActivity(new Intent(PreviewerLoginActivity.this, SplashActivity.class));
                    finish();
                }
            }
        });
    }
}
