/*
 * Robolectric tests that drive the app's main, second, detail and guide screens through their
 * WebView clients, the "wst" JavaScript interface, key events, lifecycle calls and broadcasts. The
 * helpers share the field main: start() builds it, and click, open and screens use it to build a
 * chain of screens the way the app would, replaying each captured intent. Each test checks the
 * results on Robolectric shadows: which URL was loaded, which intent was started, which toast or
 * dialog appeared, and which downloads were queued. The download manager shadow is replaced by
 * HostDownloadManager so that a finished download has a MIME type an install intent can carry.
 */
package com.evritro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import com.evritro.utils.DialogPositive;
import com.evritro.utils.DialogProgress;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.HostDownloadManager.class)
public class MainActivityTest {
	/**
	 * HOME is the page the main screen loads at startup, and the page the second and detail
	 * screens fall back to when request_url is empty.
	 */
	static final String HOME = "http://portal.example/user/";
	/**
	 * The main and second screens route this URL to DetailActivity instead of loading it in place.
	 */
	static final String DETAIL = "http://portal.example/shtml/content/1.html";

	// 宿主的下载服务：Robolectric 的下载表没有 media_type 列
	@Implements(DownloadManager.class)
	public static class HostDownloadManager extends ShadowDownloadManager {
		/**
		 * Returns the APK MIME type for every download id, so finishedDownloadIsInstalled can
		 * assert the exact type on the install intent.
		 */
		@Implementation
		protected String getMimeTypeForDownloadedFile(long id) {
			return "application/vnd.android.package-archive";
		}
	}

	/**
	 * The activity from the last start(); click and open read it, so start() or screens() must run
	 * first in each test.
	 */
	private MainActivity main;

	private void start() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static WebView web(Activity activity) {
		// Each screen type uses its own WebView id; any activity that is neither main nor second
		// is treated as the detail screen.
		return activity.findViewById(activity instanceof MainActivity ? R.id.webView : activity instanceof SecondActivity ? R.id.webViewSecond : R.id.webViewDetail);
	}

	private static ShadowWebView shadowWeb(Activity activity) {
		return shadowOf(web(activity));
	}

	// 在 activity 的页面上点一个链接，返回它打开的界面
	private static Intent click(Activity activity, String url) {
		// The assertion requires app code to take over every clicked URL, either by loading it
		// itself or by starting a screen, rather than leaving it to the WebView.
		assertTrue(shadowWeb(activity).getWebViewClient().shouldOverrideUrlLoading(web(activity), url));
		// Null when the click only loaded the URL in place or finished the activity.
		return shadowOf(activity).getNextStartedActivity();
	}

	// 像 App 那样：主界面的链接打开第二、详情界面
	private <T extends Activity> T open(Class<T> type, String url) {
		Intent intent = click(main, url);
		// Besides the target class, the started intent must pass the clicked URL on as
		// request_url.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getStringExtra("request_url"));
		// Opening a screen from main must queue the slide-in-from-right animation.
		assertEquals(R.anim.in_from_right, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
		// Builds the target screen from the captured intent, as the system would.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	// 门户以外的网页和邮件、电话链接交给系统打开，不在注册了 wst 的页面里加载
	private static void assertOpensOutside(Activity activity, String url) {
		// Records the last loaded URL first, so the final check proves the outside link was not
		// loaded in the WebView.
		String last = shadowWeb(activity).getLastLoadedUrl();
		Intent view = click(activity, url);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
		assertEquals(last, shadowWeb(activity).getLastLoadedUrl());
	}

	private Activity[] screens() {
		start();
		// Drops the guide intent that a first launch starts, so later getNextStartedActivity calls
		// only see intents caused by the test's own clicks.
		shadowOf(main).getNextStartedActivity();
		return new Activity[] { main, open(SecondActivity.class, "http://portal.example/news/"), open(DetailActivity.class, DETAIL) };
	}

	// System.exit 会结束测试的 JVM：用 SecurityManager 拦下
	private void assertExitsHome(Runnable run) {
		// checkPermission allows everything, so only System.exit is blocked; checkExit throws, so
		// the exit call unwinds back to this method.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			run.run();
			// Reached only if run returned without calling System.exit.
			fail("no exit");
		} catch (SecurityException exited) {
		} finally {
			// Removes the manager in finally, so later tests run without it even if an assertion
			// fails.
			System.setSecurityManager(null);
		}
		// The exit path must also have started a home-screen intent before calling exit.
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void startOpensPortalHome() {
		start();
		WebView web = web(main);
		assertEquals(HOME, shadowWeb(main).getLastLoadedUrl());
		// The user agent must keep its default text and end with the app's own suffix.
		assertTrue(web.getSettings().getUserAgentString().endsWith(" wzmAApp/1.0"));
		assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
		// The object registered as "wst" is the activity itself.
		assertSame(main, shadowWeb(main).getJavascriptInterface("wst"));
	}

	@Test
	public void firstLaunchOpensGuideOnce() throws Exception {
		start();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
		// A second MainActivity in the same test starts nothing, so the first-launch check
		// outlives the first instance.
		start();
		assertNull(shadowOf(main).getNextStartedActivity());
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
		ShadowWebView web = shadowOf((WebView) guide.findViewById(R.id.webviewGuide));
		assertEquals("file:///android_asset/yindao/guide.html", web.getLastLoadedUrl());
		// The \A delimiter matches only at the start of input, so next() returns the whole asset
		// file.
		String page = new Scanner(guide.getAssets().open("yindao/guide.html"), "UTF-8").useDelimiter("\\A").next();
		assertTrue(page.contains("wst.backToMain()"));
		((GuideActivity) web.getJavascriptInterface("wst")).backToMain();
		assertTrue(guide.isFinishing());
		assertEquals(R.anim.in_from_left, shadowOf(guide).getPendingTransitionEnterAnimationResourceId());
	}

	@Test
	public void mainLinksStayOrOpenScreens() {
		screens();
		// The portal root, pages under HOME and the content.php page all stay in the main WebView:
		// no screen opens and the URL is loaded.
		for (String url : new String[] { "http://portal.example/", HOME + "a", "http://portal.example/m/content.php?id=1" }) {
			assertNull(click(main, url));
			assertEquals(url, shadowWeb(main).getLastLoadedUrl());
		}
		assertOpensOutside(main, "http://other.example/user/");
		assertOpensOutside(main, "mailto:a@portal.example");
	}

	@Test
	public void apkLinkIsDownloaded() {
		screens();
		assertNull(click(main, "http://portal.example/app/new.apk"));
		ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService("download"));
		// An .apk link queues exactly one download and opens no screen.
		assertEquals(1, downloads.getRequestCount());
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
		assertEquals("http://portal.example/app/new.apk", request.getUri().toString());
		// The file name joins the link's host, the version 1.0 and ".apk", giving
		// portal.example1.0.apk.
		assertTrue(request.getDestination().toString().endsWith("/Download/portal.example1.0.apk"));
		assertEquals("evritro1.0", request.getTitle().toString());
	}

	@Test
	public void upgradeAsksThenDownloads() {
		screens();
		ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService("download"));
		((MainActivity) shadowWeb(main).getJavascriptInterface("wst")).upgrade("http://downloads.example/new.apk");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("发现新版本APP，是否安装？", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the posted dismiss work so isShowing reflects the click.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(0, downloads.getRequestCount());
		main.upgrade("http://downloads.example/new.apk");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
		assertEquals("http://downloads.example/new.apk", request.getUri().toString());
		// The file name takes the upgrade link's host, here downloads.example.
		assertTrue(request.getDestination().toString().endsWith("/Download/downloads.example1.0.apk"));
	}

	@Test
	public void finishedDownloadIsInstalled() {
		screens();
		click(main, "http://portal.example/app/new.apk");
		DownloadManager downloads = (DownloadManager) main.getSystemService("download");
		// Id 0 matches the first queued request; with a failed status the completion broadcast
		// must start nothing.
		shadowOf(shadowOf(downloads).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
		main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main).getNextStartedActivity());
		shadowOf(shadowOf(downloads).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The install intent uses the download manager's URI for the finished id and the MIME type
		// from HostDownloadManager.
		assertEquals(downloads.getUriForDownloadedFile(0), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void shareFromEveryScreen() throws Exception {
		for (Activity screen : screens()) {
			Object wst = shadowWeb(screen).getJavascriptInterface("wst");
			assertSame(screen, wst);
			// Each pair holds an image argument and the expected image URL: a relative path is
			// resolved against the portal root, while http and https URLs pass through unchanged.
			for (String[] image : new String[][] { { "img/a.png", "http://portal.example/img/a.png" }, { "http://cdn.example/b.png", "http://cdn.example/b.png" }, { "https://cdn.example/c.png", "https://cdn.example/c.png" } }) {
				// Called by reflection because ShareDialog is declared separately on each screen
				// type.
				wst.getClass().getMethod("ShareDialog", String.class, String.class, String.class, String.class).invoke(wst, "标题", image[0], "内容", DETAIL);
				Intent chooser = shadowOf(screen).getNextStartedActivity();
				assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
				Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals("标题", send.getStringExtra(Intent.EXTRA_SUBJECT));
				// The shared text holds content, page URL and image URL, each on its own line.
				assertEquals("内容\n" + DETAIL + "\n" + image[1], send.getStringExtra(Intent.EXTRA_TEXT));
			}
		}
	}

	@Test
	public void refreshReloadsAndProgressShowsSpinner() throws Exception {
		for (Activity screen : screens()) {
			SwipeRefreshLayout refresh = screen.findViewById(R.id.main_refresh_layout);
			// The listener is private to SwipeRefreshLayout, so the test reads it by reflection to
			// trigger the screen's own refresh handler.
			java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
			listener.setAccessible(true);
			((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
			assertEquals(1, shadowWeb(screen).getReloadInvocations());
			// Below 100 percent the spinner stays on; at 100 it stops.
			shadowWeb(screen).getWebChromeClient().onProgressChanged(web(screen), 50);
			assertTrue(refresh.isRefreshing());
			shadowWeb(screen).getWebChromeClient().onProgressChanged(web(screen), 100);
			assertFalse(refresh.isRefreshing());
		}
	}

	@Test
	public void keys() {
		Activity[] screens = screens();
		for (Activity screen : screens) {
			// On every screen the menu key runs the page's f_test() function.
			assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_MENU, null));
			assertEquals("javascript:f_test()", shadowWeb(screen).getLastLoadedUrl());
		}
		// Indexes 1 and 2 are the second and detail screens: back finishes them with the
		// slide-in-from-left animation.
		for (int i = 1; i < 3; i++) {
			assertTrue(screens[i].onKeyDown(KeyEvent.KEYCODE_BACK, null));
			assertTrue(screens[i].isFinishing());
			assertEquals(R.anim.in_from_left, shadowOf(screens[i]).getPendingTransitionEnterAnimationResourceId());
		}
		// On main, back first goes back in WebView history; only with no history does it toast,
		// and a second press then exits.
		shadowWeb(main).setCanGoBack(true);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(1, shadowWeb(main).getGoBackInvocations());
		shadowWeb(main).setCanGoBack(false);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// The first back press with no history starts nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertExitsHome(() -> main.onKeyDown(KeyEvent.KEYCODE_BACK, null));
	}

	@Test
	public void quitAppGoesHome() {
		screens();
		assertExitsHome(((MainActivity) shadowWeb(main).getJavascriptInterface("wst"))::QuitApp);
	}

	@Test
	public void comingBackReloadsAndErrorsToast() {
		// Keeps the controller so the test can drive pause, stop, restart and resume.
		org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		controller.pause().stop();
		assertEquals(0, shadowWeb(main).getReloadInvocations());
		// Stopping reloads nothing; coming back through restart and resume reloads once.
		controller.restart().resume();
		assertEquals(1, shadowWeb(main).getReloadInvocations());
		// Error -2 carries the description that the toast must append after its fixed prefix.
		shadowWeb(main).getWebViewClient().onReceivedError(web(main), -2, "net::ERR_NAME_NOT_RESOLVED", HOME);
		assertEquals("打开程序错误 net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void secondScreenLinks() {
		Activity second = screens()[1];
		assertEquals("http://portal.example/news/", shadowWeb(second).getLastLoadedUrl());
		// The second screen keeps the logout page, the content page and other portal pages in
		// place.
		for (String url : new String[] { "http://portal.example/login_out", "http://portal.example/m/content.php", "http://portal.example/news/2" }) {
			assertNull(click(second, url));
			assertEquals(url, shadowWeb(second).getLastLoadedUrl());
		}
		assertOpensOutside(second, "http://other.example/news/");
		assertOpensOutside(second, "tel:10086");
		// A detail link opens DetailActivity but leaves the second screen open.
		Intent detail = click(second, DETAIL);
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(DETAIL, detail.getStringExtra("request_url"));
		assertFalse(second.isFinishing());
		// The portal root, HOME and /back/ close the second screen; a fresh one is opened each
		// time because the previous one is already finishing.
		for (String url : new String[] { "http://portal.example/", HOME, "http://portal.example/back/" }) {
			second = open(SecondActivity.class, "http://portal.example/news/");
			click(second, url);
			assertTrue(url, second.isFinishing());
		}
		// An empty request_url falls back to HOME.
		second = Robolectric.buildActivity(SecondActivity.class, new Intent(main, SecondActivity.class).putExtra("request_url", "")).setup().get();
		assertEquals(HOME, shadowWeb(second).getLastLoadedUrl());
	}

	@Test
	public void detailScreenLinks() {
		Activity detail = screens()[2];
		assertEquals(DETAIL, shadowWeb(detail).getLastLoadedUrl());
		// The detail screen loads other portal pages in place and stays open.
		assertNull(click(detail, "http://portal.example/news/2"));
		assertEquals("http://portal.example/news/2", shadowWeb(detail).getLastLoadedUrl());
		assertFalse(detail.isFinishing());
		assertOpensOutside(detail, "http://other.example/news/");
		assertOpensOutside(detail, "mailto:a@portal.example");
		// /back/ closes the detail screen.
		click(detail, "http://portal.example/back/");
		assertTrue(detail.isFinishing());
		detail = Robolectric.buildActivity(DetailActivity.class, new Intent(main, DetailActivity.class).putExtra("request_url", "")).setup().get();
		assertEquals(HOME, shadowWeb(detail).getLastLoadedUrl());
	}

	@Test
	public void shareChoiceDialogHandsValuesOn() {
		start();
		final StringBuilder clicks = new StringBuilder();
		// Each click passes the constructor's title, image URL, content and URL on in that order,
		// so both entries end in "ticu".
		DialogPositive dialog = new DialogPositive(main, "t", "i", "c", "u");
		dialog.setPositiveBtnOnClickLisener(new DialogPositive.PositiveBtnOnClickLisener() {
			public void WechatClick(String title, String imgUrl, String content, String url) {
				clicks.append("微信" + title + imgUrl + content + url);
			}

			public void WechathomentsClick(String title, String imgUrl, String content, String url) {
				clicks.append(" 朋友圈" + title + imgUrl + content + url);
			}
		});
		dialog.show();
		dialog.findViewById(R.id.dialog_ll_wechat).performClick();
		dialog.findViewById(R.id.dialog_ll_wechathoments).performClick();
		assertEquals("微信ticu 朋友圈ticu", clicks.toString());
		// With no listener set, a click throws nothing and the dialog stays open.
		DialogPositive none = new DialogPositive(main, "t", "i", "c", "u");
		none.show();
		none.findViewById(R.id.dialog_ll_wechat).performClick();
		assertTrue(none.isShowing());
	}

	@Test
	public void progressDialogIsCentredAndCancelledOutside() {
		start();
		DialogProgress dialog = new DialogProgress(main);
		dialog.show();
		assertTrue(dialog.isShowing());
		assertEquals(Gravity.CENTER, dialog.getWindow().getAttributes().gravity);
		// A touch outside the window at negative coordinates must dismiss the dialog.
		dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
		assertFalse(dialog.isShowing());
	}
}
