/*
 * Drives MainActivity's downloads screen under Robolectric with a shadow DownloadManager.
 * Downloads are added through the activity, and their shadow requests get statuses and sizes set
 * by hand. The tests then read the ListAdapter that the screen builds. That screen runs a timer
 * that polls off the main thread and posts its changes to the main looper, so the tests sleep and
 * idle the looper in turn. Each test ends by switching back to the browser, which stops that
 * timer.
 */
package com.video.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class FragmentDownloadsTest {

	/**
	 * Fetches the shadow request for the activity's index-th tracked download id, in the order of
	 * the addDownload calls. A test sets status and sizes on it, and the screen reads them on its
	 * next poll.
	 */
	private ShadowDownloadManager.ShadowRequest request(MainActivity activity, int index) {
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		return shadowOf(shadowOf(dm).getRequest(activity.getDownloads().get(index)));
	}

	// the timer polls every 500 ms; its changes land when the main looper runs
	private void waitForCount(ListAdapter adapter, int count) throws InterruptedException {
		// Gives up after 50 rounds of 100 ms, about five seconds. Each round runs the work the
		// timer posted to the main looper, and the loop stops as soon as the count matches. If it
		// never matches, the assert below reports the count that was reached.
		for (int i = 0; i < 50 && adapter.getCount() != count; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, adapter.getCount());
	}

	@Test
	public void listsRunningDownloadsWithTheirProgress() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Index 0 will be successful, index 1 a quarter done, and index 2 running with no sizes
		// set.
		activity.addDownload(Uri.parse("https://example.net/videos/done.mp4"));
		activity.addDownload(Uri.parse("https://example.net/videos/quarter.mp4"));
		activity.addDownload(Uri.parse("https://example.net/videos/running.mp4"));
		request(activity, 0).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		ShadowDownloadManager.ShadowRequest quarter = request(activity, 1);
		quarter.setStatus(DownloadManager.STATUS_RUNNING);
		// 2500000 of 10000000 bytes is 25 percent, the progress that row 0 must show.
		quarter.setTotalSize(10000000);
		quarter.setBytesSoFar(2500000);
		ShadowDownloadManager.ShadowRequest running = request(activity, 2);
		running.setStatus(DownloadManager.STATUS_RUNNING);

		activity.findViewById(R.id.action_downloads).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.lv_downloads);
		ListAdapter adapter = list.getAdapter();
		// The successful download is not listed, so two rows remain, and the quarter download
		// comes first.
		assertEquals(2, adapter.getCount());
		View row = adapter.getView(0, null, list);
		assertEquals("quarter.mp4", ((TextView) row.findViewById(R.id.download_title)).getText().toString());
		assertEquals(25, ((ProgressBar) row.findViewById(R.id.download_progress)).getProgress());

		// Once the last listed download succeeds, a 1200 ms sleep lets the 500 ms timer poll at
		// least twice in the background.
		running.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		Thread.sleep(1200);
		// the list's data changes only together with its notification
		assertEquals(list.getCount(), adapter.getCount());
		// Idling lets the posted change land, which leaves only the quarter row.
		waitForCount(adapter, 1);

		// leaving the screen stops the polling
		activity.findViewById(R.id.action_webbrowser).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Once the browser is back, finishing the quarter download goes unnoticed: with no poll
		// running, the activity still tracks its id.
		quarter.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getDownloads().contains(quarter.getId()));
	}

	@Test
	public void downloadsRemovedFromTheDownloadManagerAreDropped() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		activity.addDownload(Uri.parse("https://example.net/videos/gone.mp4"));
		activity.addDownload(Uri.parse("https://example.net/videos/cancelled.mp4"));
		activity.addDownload(Uri.parse("https://example.net/videos/running.mp4"));
		// Removed from the manager before the screen opens, so the list starts with only the other
		// two.
		dm.remove(activity.getDownloads().get(0));

		activity.findViewById(R.id.action_downloads).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.lv_downloads);
		ListAdapter adapter = list.getAdapter();
		assertEquals(2, adapter.getCount());

		// Removes the now-first tracked download while the list is shown, then builds a view for
		// row 0. The next polls must drop that download, leaving one row.
		dm.remove(activity.getDownloads().get(0));
		adapter.getView(0, null, list);
		waitForCount(adapter, 1);

		// polling goes on after that
		request(activity, 0).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		waitForCount(adapter, 0);
		// stops this screen's timer, which would poll the next test's activity
		activity.findViewById(R.id.action_webbrowser).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
