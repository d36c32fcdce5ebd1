/*
 * Shows one page in a WebView with pull-to-refresh, a spinner tied to load progress, and a share
 * action that page scripts can call. The starting address comes from the "request_url" extra, and
 * an empty string falls back to the user page. Links to other hosts open in an external viewer.
 * Links whose path holds "/back/" close the screen with a slide-out animation, and all other links
 * load in place.
 */
package com.evritro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.evritro.utils.Tasks;

public class DetailActivity extends Activity{
	private WebView webview;
	private String request_url;
	/**
	 * Pull-to-refresh container around the WebView; its spinner is also driven by load progress.
	 */
	private SwipeRefreshLayout reflesh;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_detail);
		webview=findViewById(R.id.webViewDetail);
		request_url=getIntent().getStringExtra("request_url");
		if(request_url.isEmpty()){
			webview.loadUrl("http://portal.example/user/");
		}else{
			webview.loadUrl(request_url);
		}
		WebSettings webSettings = webview.getSettings();  
        webSettings.setJavaScriptEnabled(true);  
        String uas = webSettings.getUserAgentString();
        // Appends a marker and the app's version name so served pages can tell they run inside the
        // app.
        uas += " wzmAApp/"+Tasks.getVerName(this);
        webSettings.setUserAgentString(uas);
        webSettings.setDomStorageEnabled(true);  
		webview.setWebViewClient(new MyWebViewClient());
		webview.setWebChromeClient(new MyWebChromeClient());
		// Exposes this activity's @JavascriptInterface methods, here ShareDialog, to page scripts
		// as the global object wst.
		webview.addJavascriptInterface(this, "wst");  
		
		reflesh=findViewById(R.id.main_refresh_layout);   
		// 加载下拉刷新动画颜色   
		reflesh.setColorSchemeResources(R.color.green,R.color.gray, R.color.material_blue_grey_800,R.color.white);
		reflesh.setOnRefreshListener(new RefleshListener());
	}
	private class RefleshListener implements SwipeRefreshLayout.OnRefreshListener{
		@Override
		public void onRefresh() {
			webview.reload();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.webview.removeAllViews();
		this.webview.removeJavascriptInterface("wst");
		// Detaches the bridge and then destroys the WebView, so its resources are released
		// together with the activity.
		this.webview.destroy();
		reflesh.destroyDrawingCache();
		reflesh.removeAllViews();
	}	
	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// Hides the spinner when a load completes and shows it at any lower progress, so
			// following a link shows the same indicator as a pull-down.
			if(newProgress == 100){
				reflesh.setRefreshing(false);
				}else{
				if(!reflesh.isRefreshing()){
					reflesh.setRefreshing(true);
				}
			}
		}
	}
	// Web视图
	public class MyWebViewClient extends WebViewClient { 
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) { 
			Uri uri=Uri.parse(url);
			String path=uri.getPath();
			// Any host other than the portal host goes to whatever app handles ACTION_VIEW, and
			// this screen stays open.
			if(!"portal.example".equals(uri.getHost())){
				startActivity(new Intent(Intent.ACTION_VIEW,uri));
				return true;
			}
			Log.d("m_debug",path);
			if(path.contains("/back/")){
				Log.d("m_debug","detail finish");
				DetailActivity.this.finish();
				DetailActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
			else{
				view.loadUrl(url);
			}
			// Returning true tells the WebView the URL was handled here, so it never navigates on
			// its own.
			return true; 
			} 
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean capture; 
		// Back always closes this screen rather than stepping through WebView history.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			DetailActivity.this.finish();
			DetailActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			capture = true; 
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU) {  
	        webview.loadUrl("javascript:f_test()");  
	        capture = true;  
	    } else {  
	        capture = super.onKeyDown(keyCode, event);  
	    }  
	    return capture; 
		
	}
	@JavascriptInterface
	public void ShareDialog(String title,String imgUrl,String content,String url){
		Log.d("m_debug", title);
		Log.d("m_debug", imgUrl);
		Log.d("m_debug", content);
		Log.d("m_debug", url);
		if(!imgUrl.contains("http:")&&!imgUrl.contains("https:")){
			String[] strings=url.split("\\/");
			imgUrl=strings[0]+"//"+strings[1]+strings[2]+"/"+imgUrl;
		}
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 
		// title标题
		oks.setTitle(title);
		// text是分享文本
		oks.setText(content+"");
		// imageUrl是图片的网络路径
		oks.setImageUrl(imgUrl);
		oks.setUrl(url);
		oks.setTitleUrl(url);

		// 启动分享GUI
		oks.show(this);
	}
}
