/*
 * Hosts the portal's user page in a WebView and routes taps from it. Root, "/user/" and
 * "content.php" paths stay here, "/shtml/content/" pages open DetailActivity, ".apk" links and the
 * upgrade dialog download through DownloadManager, and other own-host paths open SecondActivity.
 * Pages call back through the wst bridge to share, quit or start an upgrade. The page reloads each
 * time the activity returns to the foreground, so changes made on child screens show up. One
 * download-complete receiver, created on the first download, opens each finished file and is
 * unregistered on destroy.
 */
package com.evritro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.evritro.utils.Tasks;

public class MainActivity extends Activity{
	private WebView webview;  
	private	SwipeRefreshLayout reflesh;
    protected PlatformActionListener paListener;  
    /**
     * Cleared after the first onStart so the initial load is not repeated at once by a reload.
     */
    private Boolean firstStart = true;
	/**
	 * Time in milliseconds of the last back press that showed the exit hint; 0 makes the first
	 * press always show it.
	 */
	private long exitTime = 0;
	/**
	 * Download address saved by upgrade for ClickUpgradeButton to use once the user confirms.
	 */
	private String apk_url="";
	private CompleteDownLoad completeDownLoad;
	@Override
	@SuppressLint("JavascriptInterface")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_main);
		initView(); 
		String uas = webview.getSettings().getUserAgentString();
        uas += " wzmAApp/"+Tasks.getVerName(this);
        webview.getSettings().setUserAgentString(uas);
		webview.getSettings().setJavaScriptEnabled(true);
    	webview.getSettings().setDomStorageEnabled(true);
		webview.setWebViewClient(new MyWebViewClient());
		webview.setWebChromeClient(new MyWebChromeClient());
		webview.loadUrl("http://portal.example/user/");
		webview.addJavascriptInterface(this, "wst");
		
		reflesh=findViewById(R.id.main_refresh_layout);   
		// 加载下拉刷新动画颜色   
		reflesh.setColorSchemeResources(R.color.green,R.color.gray, R.color.material_blue_grey_800,R.color.white);
		reflesh.setOnRefreshListener(new RefleshListener());
		
		
		// First-run flag in private preferences: it defaults to true and is cleared with commit
		// before the guide opens, so later launches skip the guide.
		SharedPreferences pref= getSharedPreferences("evritro",MODE_PRIVATE);
		boolean ifFirstUse=pref.getBoolean("ifFirstUse", true);
		if(ifFirstUse){
			SharedPreferences.Editor editor=pref.edit();
			editor.putBoolean("ifFirstUse", false);
			editor.commit();
			Intent intent =new Intent(this,GuideActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// onStart also runs right after onCreate on launch; the flag skips that call, so only
		// returns from other screens trigger a reload.
		if(!firstStart)
			webview.reload();
		else
			firstStart=false;
	}
	
	//刷新监听接口  
	private class RefleshListener implements SwipeRefreshLayout.OnRefreshListener{
		@Override
		public void onRefresh() {
			webview.reload();
		}
	}
	private void initView() {
		webview=findViewById(R.id.webView);
    }
	
	@JavascriptInterface
	public void QuitApp(){
		Intent home = new Intent(Intent.ACTION_MAIN); 
        home.addCategory(Intent.CATEGORY_HOME); 
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        startActivity(home); 
        // Sends the user to the home screen, then ends the whole process with System.exit.
        System.exit(0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		boolean capture; 
		// Back first walks WebView history; the double-press exit logic below runs only when there
		// is no history.
		if(keyCode==KeyEvent.KEYCODE_BACK&&webview.canGoBack()){
			webview.goBack();
			capture = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU) {  
	        webview.loadUrl("javascript:f_test()");  
	        capture = true;  
	    }
	    else if(keyCode==KeyEvent.KEYCODE_BACK){
	    	// Exit needs two presses within 2000 ms. A press at t shows the hint and records t. A
	    	// second press at t+1500 gives 1500, which is not over 2000, so the app goes home and
	    	// exits; a press at t+2500 only shows the hint again.
	    	if(System.currentTimeMillis()-exitTime > 2000){
	    		Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
	    		exitTime = System.currentTimeMillis();
	    	}
	    	else{
	    		Intent home = new Intent(Intent.ACTION_MAIN); 
		        home.addCategory(Intent.CATEGORY_HOME); 
		        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		        startActivity(home); 
		        System.exit(0);
	    	}
			capture = true; 
		}
	    else {  
	        capture = super.onKeyDown(keyCode, event);  
	    }  
	    return capture;  
	}
    /** 
     * 显示分享 
     */  
    @JavascriptInterface
    public void ShareDialog(String title,String imgUrl,String content,String url){
    	// Relative image paths get the scheme and host taken from url, as in DetailActivity.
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
    
    @JavascriptInterface
    public void upgrade(String apk_url_fun){
    	
    	// The address is kept in a field because the dialog's click listener runs later, after
    	// this call returns.
    	apk_url=apk_url_fun;
    	AlertDialog.Builder upgrade = new AlertDialog.Builder(this);
    	upgrade.setIcon(R.drawable.ic_launcher);
    	upgrade.setTitle("发现新版本APP，是否安装？");
    	upgrade.setMessage("如果安装失败，请手动卸载APP，再从新安装新版本！");
    	upgrade.setPositiveButton("马上升级", new ClickUpgradeButton());
    	upgrade.setNegativeButton("下次再说", null);
    	upgrade.show();
    }
    private class ClickUpgradeButton implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Uri uri = Uri.parse(apk_url);
	    	DownloadManager.Request request=new DownloadManager.Request(uri);
	    	request.setDescription("");
			request.setTitle(getString(R.string.app_name)+Tasks.getVerName(MainActivity.this));
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){ 
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			} 
			// The file lands in the public Downloads folder, named from a fixed prefix plus the
			// current version name.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "downloads.example"+Tasks.getVerName(MainActivity.this)+".apk");
			DownloadManager downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);   
			downloadManager.enqueue(request);
			// Registers the receiver once per activity, so repeated downloads reuse it and
			// onDestroy has a single receiver to unregister.
			if(completeDownLoad==null)
				registerReceiver(completeDownLoad=new CompleteDownLoad(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));  
		}
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		if(completeDownLoad!=null)
			unregisterReceiver(completeDownLoad);
		this.webview.removeAllViews();
		this.webview.removeJavascriptInterface("wst");
		this.webview.destroy();
		reflesh.destroyDrawingCache();
		reflesh.removeAllViews();
	}
	
	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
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
			// Other hosts open in another app unless the path ends in ".apk"; those fall through
			// to the download branch below, whatever their host.
			if(!"portal.example".equals(uri.getHost())&&(path==null||!path.endsWith(".apk"))){
				startActivity(new Intent(Intent.ACTION_VIEW,uri));
			}
			else if(path.equals("/")||(path.contains("/user/"))||(path.contains("content.php"))){
				view.loadUrl(url);
			}
			else if(path.contains("/shtml/content/")){
				Intent intent=new Intent(MainActivity.this,DetailActivity.class);
				intent.putExtra("request_url", url);
				startActivity(intent);
				MainActivity.this.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}else if(path.endsWith(".apk")){
		    	DownloadManager.Request request=new DownloadManager.Request(uri);
		    	request.setDescription("");
				request.setTitle(getString(R.string.app_name)+Tasks.getVerName(MainActivity.this));
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){ 
					request.allowScanningByMediaScanner();
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				} 
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "portal.example"+Tasks.getVerName(MainActivity.this)+".apk");
				DownloadManager downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);   
				downloadManager.enqueue(request);
				if(completeDownLoad==null)
					registerReceiver(completeDownLoad=new CompleteDownLoad(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)); 
			}
			else{
				// Every remaining own-host path opens in SecondActivity, which receives the URL as
				// its "request_url" extra.
				Intent intent=new Intent(MainActivity.this,SecondActivity.class);
				intent.putExtra("request_url", url);
				startActivity(intent);
				MainActivity.this.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
			// Always true, so the WebView never follows a link by itself; each case above decides
			// what happens.
			return true; 
			} 
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {     
			Toast.makeText(MainActivity.this, "打开程序错误 " + description, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {    
		    super.onPageFinished(view, url);
		    // After each page load, runs a script that passes the document's html markup, wrapped
		    // in head tags, to window.local_obj.showSource.
		    view.loadUrl("javascript:window.local_obj.showSource('<head>'+" +  
		                "document.getElementsByTagName('html')[0].innerHTML+'</head>');"); 
		} 
    } 
	
	private class CompleteDownLoad extends BroadcastReceiver{
	    @Override  
	    public void onReceive(Context context, Intent intent) {  
	        // The broadcast fires for each completed download; its id is used to look up the
	        // stored file.
	        long downloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);  
	        final DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);  
	        Uri downloadedFile = dm.getUriForDownloadedFile(downloadId);  
	        // With no URI for that id there is no file to open, so nothing happens.
	        if(downloadedFile==null)
	            return;
	          
	        /*当下载完成，弹出安装提示框*/  
	        Intent i = new Intent(Intent.ACTION_VIEW);  
	          
	        /*获取下载文件的MIME类型*/  
	        String mimeType = dm.getMimeTypeForDownloadedFile(downloadId);  
	          
	        /*清除栈中位于目标之上的Activity*/  
	        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
	          
	        // Passing the file's MIME type lets the system pick a handler, such as the package
	        // installer for an APK.
	        i.setDataAndType(downloadedFile, mimeType);  
	          
	        startActivity(i);  
	    }  
	}
}
