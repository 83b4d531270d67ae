/*
 * Shows a WebView built by eMMaWebView.getWebView for the "url" intent extra, optionally under a
 * top bar inflated from the layout id in the "topBar" extra. When a promoId extra is present, each
 * onResume reports a communication click with id 3, and an "onBack" extra replaces the default
 * back behaviour.
 */
package com.solvalio.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

/**
 * Activity that creates a new WebView and add and Intent tu renovate webView, 
 * you have to add the folowing 
 *     <activity android:name="com.solvalio.android.eMMaTabWebView"
 *          android:label="@string/title_activity_e_m_ma_tab_web_view" >
 *      </activity>
 * to the manifest file in order to use this class
 *
 */
public class eMMaTabWebView extends FragmentActivity {

    private String promoId;
    private eMMaOnBackInterface onBack;
    private final int communicationId = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getExtras().getString("url");
		if(getIntent().getExtras().containsKey("onBack"))
			onBack = (eMMaOnBackInterface) getIntent().getExtras().get("onBack");
		promoId = getIntent().getStringExtra("promoId");
		WebView wv = eMMaWebView.getWebView(this, url, null, false, true);
		View v ;
		if(getIntent().getExtras().containsKey("topBar")){
			v = new LinearLayout(this);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			((LinearLayout)v).setLayoutParams(params );
			((LinearLayout)v).setOrientation(LinearLayout.VERTICAL);
			// The extra is read as an Integer layout id; the bar is added first, so it sits above
			// the WebView in the vertical LinearLayout.
			View topBar = LayoutInflater.from(this).inflate((Integer)getIntent().getExtras().get("topBar"), null);
			((LinearLayout)v).addView(topBar);
			((LinearLayout)v).addView(wv);
		}else{
			v = wv;
		}
		setContentView(v);
	}
	
	@Override
	public void onResume() {
        super.onResume();

        if (promoId != null) {
            // Runs on every resume, not only the first, so returning to this activity reports the
            // click again.
            eMMaBaseSDK.onCommunicationClicked(communicationId, promoId);
        }

    }
	
	@Override
	public void onBackPressed() {
		if(onBack != null){
			eMMaBaseSDK.Log("Custom back method");
			// The default back action is skipped, so the activity closes only if the handler
			// finishes it.
			onBack.onBack(this);
		}
		else
			super.onBackPressed();
	}

}
