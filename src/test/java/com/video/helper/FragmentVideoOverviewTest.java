/*
 * Checks the video overview grid against real files in the app's folder under external storage.
 * Setup makes two empty mp4 files with different modification times and registers a frame for the
 * newer one only with the shadow MediaMetadataRetriever. It then opens the overview screen and
 * keeps the grid. The tests cover newest-first order, the cached thumbnail, columns per
 * orientation, a plain file in the folder's place, and the play/delete dialog on a tile.
 */
package com.video.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentVideoOverviewTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private File older, newer;
	private GridView grid;

	@Before
	public void showVideos() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "Movies/MyDownloaderForFacebook");
		folder.mkdirs();
		older = new File(folder, "older.mp4");
		newer = new File(folder, "newer.mp4");
		older.createNewFile();
		newer.createNewFile();
		// Only the order matters: newer has the later time, so it must be item 0.
		older.setLastModified(1000000000L);
		newer.setLastModified(2000000000L);
		// Older gets no frame, so only newer's thumbnail is checked.
		ShadowMediaMetadataRetriever.addFrame(newer.getAbsolutePath(), 1, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		activity.findViewById(R.id.action_videooverview).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		grid = (GridView) activity.findViewById(R.id.gv_list_video);
	}

	@Test
	public void gridShowsNewestFirstWithThumbnails() throws Exception {
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(newer, grid.getAdapter().getItem(0));
		assertEquals(older, grid.getAdapter().getItem(1));

		// leaving the app and coming back before the thumbnail is made
		controller.pause().stop().restart().start().resume();
		// The thumbnail goes into the cache dir, named after the video file with .jpg appended.
		File thumbnail = new File(activity.getCacheDir(), "newer.mp4.jpg");
		// Polls up to 50 times 100 ms, because the thumbnail file appears off the main thread.
		for (int i = 0; i < 50 && !thumbnail.exists(); i++) Thread.sleep(100);
		assertTrue(thumbnail.exists());
		// The 640-pixel-wide frame is stored 512 pixels wide.
		assertEquals(512, BitmapFactory.decodeFile(thumbnail.getPath()).getWidth());
		// Runs the posted work so the tile built next has its thumbnail drawable.
		shadowOf(Looper.getMainLooper()).idle();
		ImageView tile = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_overview_item);
		assertNotNull(tile.getDrawable());

		assertEquals(3, grid.getNumColumns());
		// Portrait shows 3 columns. After the qualifiers switch to landscape and the configuration
		// change is delivered, the grid shows 5.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, grid.getNumColumns());
	}

	@Test
	public void folderThatCannotBeMadeShowsAnEmptyGrid() throws Exception {
		// Replaces the folder with a plain file of the same name, so no directory can be made
		// there. Reopening the screen must then give an empty grid.
		File folder = older.getParentFile();
		older.delete();
		newer.delete();
		folder.delete();
		folder.createNewFile();
		activity.findViewById(R.id.action_videooverview).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((GridView) activity.findViewById(R.id.gv_list_video)).getAdapter().getCount());
	}

	/**
	 * Position 1 is the older file under newest-first order. In the dialog that opens, item 0
	 * plays the file and item 1 deletes it.
	 */
	private void choose(int item) {
		grid.performItemClick(grid, 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playOpensTheVideoAndDeleteRemovesIt() {
		choose(0);
		// Playing starts a chooser, and its EXTRA_INTENT carries the file Uri and the video/mp4
		// type.
		Intent play = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(older), play.getData());
		assertEquals("video/mp4", play.getType());

		// Deleting removes the file from disk and from the grid, which moves newer to position 0.
		choose(1);
		assertFalse(older.exists());
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(newer, grid.getAdapter().getItem(0));
	}
}
