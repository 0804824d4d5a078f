/*
 * Exercises MainActivity under Robolectric on a freshly set-up activity per test. Most steps click
 * a toolbar view and idle the main looper, then read shadows of the WebView, DownloadManager,
 * dialogs, toasts and started intents. Together they cover the browser's start page and history,
 * keeping the browser across recreation, catching video requests in the WebViewClient, enqueueing
 * downloads and dropping finished ones, switching fragments, share, help, and back presses while
 * the ad bubble is shown.
 */
package com.video.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;

import com.bvznimpz.hkhxxjyt230802.AdConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Runs everything posted to the main looper after the click, so fragment transactions and
	 * dialogs are in place before the next assert.
	 */
	private void tap(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Looks up R.id.wv on every call, so after a recreation it returns the new activity's WebView.
	 */
	private ShadowWebView webView() {
		return shadowOf((WebView) activity.findViewById(R.id.wv));
	}

	/**
	 * WebResourceRequest is an interface, so a dynamic proxy is enough: getUrl returns the parsed
	 * url and every other method returns null.
	 */
	private static WebResourceRequest request(String url) {
		return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
				new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
	}

	private ShadowDownloadManager downloads() {
		return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	@Test
	public void startShowsTheBrowserWithTheStartPage() {
		// The browser fragment sits in R.id.container under the tag "Browser", which
		// browserButtonShowsTheKeptBrowserAgain uses to find it. The action bar starts hidden.
		Fragment browser = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		assertTrue(browser instanceof FragmentBrowser);
		assertEquals("Browser", browser.getTag());
		assertEquals("http://www.facebook.com", webView().getLastLoadedUrl());
		assertFalse(activity.getSupportActionBar().isShowing());
	}

	@Test
	public void backAndForwardMoveThroughTheHistory() {
		WebView wv = (WebView) activity.findViewById(R.id.wv);
		// After these two pushes, forward reaches b and back reaches a. Two more backs leave
		// nothing to go back to, and one forward makes back possible again.
		webView().pushEntryToHistory("http://a.example/");
		webView().pushEntryToHistory("http://b.example/");
		tap(R.id.action_forward);
		assertEquals("http://b.example/", wv.getUrl());
		tap(R.id.action_back);
		assertEquals("http://a.example/", wv.getUrl());
		tap(R.id.action_back);
		tap(R.id.action_back);
		assertFalse(wv.canGoBack());
		tap(R.id.action_forward);
		assertTrue(wv.canGoBack());
	}

	@Test
	public void recreatedActivityKeepsItsBrowser() {
		// Uses its own controller because recreate works through it. The first WebView must be
		// destroyed, and the new activity's WebView must navigate on its own.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		WebView before = (WebView) controller.get().findViewById(R.id.wv);
		activity = controller.recreate().get();
		assertTrue(shadowOf(before).wasDestroyCalled());
		webView().pushEntryToHistory("http://a.example/");
		webView().pushEntryToHistory("http://b.example/");
		tap(R.id.action_forward);
		assertEquals("http://b.example/", ((WebView) activity.findViewById(R.id.wv)).getUrl());

		// Recreates while the downloads screen is shown. Back and the browser button must still
		// put a FragmentBrowser in the container.
		tap(R.id.action_downloads);
		activity = controller.recreate().get();
		tap(R.id.action_back);
		tap(R.id.action_webbrowser);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentBrowser);
	}

	@Test
	public void videoRequestsAreCaughtAndOtherRequestsLoad() {
		WebView wv = (WebView) activity.findViewById(R.id.wv);
		WebViewClient client = webView().getWebViewClient();
		// A plain page, an mp4 outside /videos/ and a jpg under /v/ all return null, so the
		// WebView loads them itself, and no dialog follows.
		assertNull(client.shouldInterceptRequest(wv, request("https://example.net/page.html")));
		assertNull(client.shouldInterceptRequest(wv, request("https://example.net/v/clip.mp4")));
		assertNull(client.shouldInterceptRequest(wv, request("https://scontent.example.net/v/clip.jpg")));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// An mp4 under /videos/ and an extension-less path under /v/ are both caught with a
		// non-null response. The ask_download dialog is posted and shows once the looper idles.
		assertNotNull(client.shouldInterceptRequest(wv, request("https://example.net/videos/clip.mp4")));
		assertNotNull(client.shouldInterceptRequest(wv, request("https://scontent.example.net/v/t42/my_video")));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals(activity.getString(R.string.ask_download), shadowOf(ask).getTitle().toString());

		View progress = activity.findViewById(R.id.pb_webview);
		// The progress bar hides at 100 percent and shows again when the next page starts.
		webView().getWebChromeClient().onProgressChanged(wv, 100);
		assertEquals(View.GONE, progress.getVisibility());
		client.onPageStarted(wv, "https://example.net/", null);
		assertEquals(View.VISIBLE, progress.getVisibility());
	}

	@Test
	public void downloadButtonEnqueuesTheCaughtVideo() {
		WebView wv = (WebView) activity.findViewById(R.id.wv);
		WebViewClient client = webView().getWebViewClient();
		client.shouldInterceptRequest(wv, request("https://scontent.example.net/v/t42/my_video.mp4"));
		shadowOf(Looper.getMainLooper()).idle();
		// The negative button enqueues nothing. The same request answered with the positive button
		// enqueues exactly one download.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, downloads().getRequestCount());

		client.shouldInterceptRequest(wv, request("https://scontent.example.net/v/t42/my_video.mp4"));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.getDownloads().size());
		DownloadManager.Request request = downloads().getRequest(activity.getDownloads().get(0));
		// The title is the url's last path segment. The destination ends in the Movies app folder,
		// and the toast names the file.
		assertEquals("my_video.mp4", shadowOf(request).getTitle());
		assertTrue(shadowOf(request).getDestination().getPath().endsWith(
				Environment.DIRECTORY_MOVIES + "/MyDownloaderForFacebook/my_video.mp4"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("my_video.mp4"));
	}

	@Test
	public void finishedDownloadLeavesTheTrackedList() {
		activity.addDownload(Uri.parse("https://example.net/videos/a.mp4"));
		activity.addDownload(Uri.parse("https://example.net/videos/b.mp4"));
		long first = activity.getDownloads().get(0);
		// A completion broadcast for an untracked id such as 99 changes nothing. The broadcast for
		// the first id removes only that id.
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, activity.getDownloads().size());
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, first));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.getDownloads().size());
		assertFalse(activity.getDownloads().contains(first));
	}

	@Test
	public void browserButtonShowsTheKeptBrowserAgain() {
		// Looked up by tag before switching, so assertSame proves the same instance is shown again
		// rather than a new one.
		Fragment browser = activity.getSupportFragmentManager().findFragmentByTag("Browser");
		tap(R.id.action_downloads);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentDownloads);
		tap(R.id.action_webbrowser);
		assertSame(browser, activity.getSupportFragmentManager().findFragmentById(R.id.container));
	}

	@Test
	public void videosScreenMakesItsFolderWhenAbsent() {
		// Opening the videos screen creates the absent folder and shows an empty grid.
		tap(R.id.action_videooverview);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Movies/MyDownloaderForFacebook").isDirectory());
		assertEquals(0, ((GridView) activity.findViewById(R.id.gv_list_video)).getAdapter().getCount());
	}

	@Test
	public void shareOffersTheAppByButtonAndMenu() throws Exception {
		// The share button starts a chooser wrapping an ACTION_SEND text intent whose text ends
		// with the app's package id.
		tap(R.id.action_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/*", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.video.helper"));

		// A throwaway Toolbar menu is filled through onCreateOptionsMenu to reach the
		// ShareActionProvider. Its ActivityChooserModel is not public, so reflection fetches it by
		// the default history file name. That model's intent must carry the same text as the
		// button's.
		Menu menu = new Toolbar(activity).getMenu();
		activity.onCreateOptionsMenu(menu);
		assertTrue(MenuItemCompat.getActionProvider(menu.findItem(R.id.action_share)) instanceof ShareActionProvider);
		Method get = Class.forName("android.support.v7.widget.ActivityChooserModel").getMethod("get", Context.class, String.class);
		get.setAccessible(true);
		Object model = get.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
		Method getIntent = model.getClass().getMethod("getIntent");
		getIntent.setAccessible(true);
		assertEquals(share.getStringExtra(Intent.EXTRA_TEXT), ((Intent) getIntent.invoke(model)).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void helpShowsTheDescriptionUntilOk() {
		tap(R.id.action_help);
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.help), shadowOf(help).getTitle().toString());
		assertEquals(activity.getString(R.string.help_description), shadowOf(help).getMessage().toString());
		// Pressing OK dismisses the dialog.
		help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(help.isShowing());
	}

	@Test
	public void backHidesTheAdBubbleFirst() {
		// the stand-in ad network has no ad: the start's ad errors showed the bubble
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		// After onAdCached, the next back press is again taken without finishing, and only the
		// press after that finishes the activity.
		activity.onAdCached(AdConfig.AdType.smartwall);
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
