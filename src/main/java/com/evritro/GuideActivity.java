/*
 * Shows a guide page bundled in the app's assets and lets that page close the screen by calling
 * backToMain on the script bridge named wst; MainActivity opens it on first use.
 */
package com.evritro;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class GuideActivity extends Activity{
	private WebView webview;
	@Override
	protected void onDestroy(){
		super.onDestroy();
		this.webview.removeAllViews();
		this.webview.removeJavascriptInterface("wst");
		this.webview.destroy();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_guide);
		webview=findViewById(R.id.webviewGuide);
		webview.loadUrl("file:///android_asset/yindao/guide.html");
		//去除滚动条
		webview.setVerticalScrollBarEnabled(false);
		WebSettings webSettings = webview.getSettings();  
        webSettings.setJavaScriptEnabled(true);  
        String uas = webSettings.getUserAgentString();
        // The marker is appended with no separator or version, unlike on the other screens.
        uas += "wzmAApp";
        webSettings.setUserAgentString(uas);
        webSettings.setDomStorageEnabled(true);  
        webview.addJavascriptInterface(this, "wst");
	}
	@JavascriptInterface
	public void backToMain(){
		GuideActivity.this.finish();
		GuideActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
	}
}
