/*
 * Shows the video files of an app folder in the shared Movies directory as a grid, newest first,
 * with each cell showing a JPEG thumbnail from the app's cache directory. getView queues files
 * that have no thumbnail yet. ThumbnailThread drains the queue in the background, writes each JPEG
 * and posts refreshList, so the grid reloads and picks up the new images. The thread starts in
 * onResume and is interrupted and replaced in onStop. Tapping a cell opens a dialog to play the
 * file through a chooser or to delete it.
 */
package com.video.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;

public class FragmentVideoOverview extends Fragment implements AdapterView.OnItemClickListener {

	
	private File rootOverview;
	/**
	 * Filled by onCreateView and shrunk by deletions; the adapter reads its rows from here.
	 */
	private Vector<File> listVideoFiles = new Vector<File>();
	/**
	 * Filled in getView and drained by ThumbnailThread. FileOnThumbnail holds the absolute paths
	 * that are queued but not yet finished, so a pending file is queued at most once. Both are read
	 * by the two threads, so both are concurrent collections.
	 */
	private ConcurrentLinkedQueue<File> Thumbnailqueue = new ConcurrentLinkedQueue<File>();
	private ConcurrentSkipListSet<String> FileOnThumbnail = new ConcurrentSkipListSet<String>();
	
	/**
	 * A thread can run only once, so onStop swaps in a new instance for the next onResume.
	 */
	private ThumbnailThread thumbnailThread = new ThumbnailThread();
	
	
	private Handler handler = new Handler();
	
	
    @Override
    public void onCreate(Bundle savedInstance) {
    	super.onCreate(savedInstance);
    }
    
    // newest files first
    private void sort(List<File> itemLocationList) {
    	Collections.sort(itemLocationList, new Comparator<File> () {

			@Override
			public int compare(File f1, File f2) {
				// A larger lastModified sorts first: with l1 = 200 and l2 = 100 the result is -1,
				// so f1 comes before f2.
				long l1 = f1.lastModified();
				long l2 = f2.lastModified();
				if ( l1 < l2 ) return 1;
				else if ( l1 > l2 ) return -1;
				return 0;
			}
		});
    }
    
    private class ThumbnailThread extends Thread {
    	
    	@Override
    	public void run() {
    		// The loop wakes once a second and then empties the queue; an interrupt during sleep
    		// returns at once, and one during work ends the loop at the next check.
    		while(!isInterrupted()) {
    			try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
    			while(Thumbnailqueue.size() > 0) {
    				try {
						File file = Thumbnailqueue.poll();
						MediaMetadataRetriever mmr = new MediaMetadataRetriever();
						mmr.setDataSource(file.getAbsolutePath());
						Log.e(null, "get thumbnail");
						byte[] embeded = mmr.getEmbeddedPicture();
						Bitmap bm;
						if (embeded == null) {
							// Without an embedded picture, a frame of the video is used.
							bm = mmr.getFrameAtTime();
						} else {
						    bm = BitmapFactory.decodeByteArray(embeded, 0, embeded.length);
						}
						mmr.release();
						if (bm != null) {
							try {
								// Scaled and centre-cropped to 512 by 512 before saving.
								bm =  ThumbnailUtils.extractThumbnail(bm, 512, 512);
								String filename = file.getName();
								// The file is named after the video plus .jpg, so clip.mp4 becomes
								// clip.mp4.jpg, the name that getView checks for.
								FileOutputStream fos = new FileOutputStream(new File(MainActivity.activity.getCacheDir(), filename + ".jpg"));
								bm.compress(Bitmap.CompressFormat.JPEG, 85, fos);
								fos.close();
								Log.e(null, "save thumbnaial");
								// Posted to the UI thread, since only that thread may refresh the
								// grid.
								handler.post(refreshList);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
						// The path leaves the set after each attempt that gets this far, so a file
						// that produced no bitmap is queued again the next time its cell is drawn.
						if (FileOnThumbnail.contains(file.getAbsolutePath())) FileOnThumbnail.remove(file.getAbsolutePath());
					} catch (Exception e) {
						e.printStackTrace();
					}
    			}
    		}
    	}
    }
    
    @Override
    public void onResume () {
    	super.onResume();
    	try {
    	// A thread can start only once. While it still runs, the call throws
    	// IllegalThreadStateException, which is ignored; onStop leaves a fresh one to start.
    	thumbnailThread.start();
    	} catch (IllegalThreadStateException e) {}
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	thumbnailThread.interrupt();
    	thumbnailThread = new ThumbnailThread();
    }

    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// The folder is created when it is missing.
    	rootOverview = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES);
    	rootOverview = new File(rootOverview, "MyDownloaderForFacebook");
    	if (!rootOverview.exists()) rootOverview.mkdirs();
    	File[] videoFiles = rootOverview.listFiles();
    	// null when the folder can't be read or made, as when external storage is unavailable
    	if (videoFiles == null) videoFiles = new File[0];
    	Log.e(null, "has videos: " + videoFiles.length); 
    	for (File f : videoFiles) listVideoFiles.add(f);
    	sort(listVideoFiles);
    	Log.e(null, "List video files: " + listVideoFiles.size());
    	
    	View rootView = LayoutInflater.from(MainActivity.activity).inflate(R.layout.fragment_video_overview, null);
    	GridView gv_list_video = rootView.findViewById(R.id.gv_list_video);
    	
    	
    	gv_list_video.setOnItemClickListener(this);
    	gv_list_video.setAdapter(new listVideoAdapter());
    	
    	
        return rootView;
    } 
    
    private Runnable refreshList = new Runnable() {
		@Override
		public void run() {
			View view = getView();
			if (view != null) {
				GridView gv_list_video = view.findViewById(R.id.gv_list_video);
				((listVideoAdapter)gv_list_video.getAdapter()).notifyDataSetChanged();
			}
		}
    };
    
    private class listVideoAdapter extends BaseAdapter {
    	
    	
		@Override
		public int getCount() {
			return listVideoFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return listVideoFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.e(null, "getView");
			if (convertView == null) convertView = LayoutInflater.from(MainActivity.activity).inflate(R.layout.video_overview_item, null);
			ImageView iv_overview_item = convertView.findViewById(R.id.iv_overview_item);
			
			File file = listVideoFiles.get(position);
			
			// A cached thumbnail is shown at once; otherwise the cell stays blank until
			// refreshList redraws it.
			File thumbnail = new File(MainActivity.activity.getCacheDir(), file.getName() + ".jpg");
			if (thumbnail.exists()) {
				iv_overview_item.setImageURI(Uri.fromFile(thumbnail));
			} else {
				// queue the file once for thumbnail creation
				iv_overview_item.setImageBitmap(null);
				if (!FileOnThumbnail.contains(file.getAbsolutePath())) {
					Thumbnailqueue.add(file);
					FileOnThumbnail.add(file.getAbsolutePath());
				}
			}
				
			return convertView;
		}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, final int position,
			final long id) {
		 final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.activity);
		 dialogBuilder.setItems(new CharSequence[] {getString(R.string.play), getString(R.string.delete)}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				if ( which == 0 ) { //play button in Dialog
					Intent intent = new Intent();
					// position is the tapped cell, captured when the dialog opens.
					intent.setDataAndType(Uri.fromFile(listVideoFiles.get(position)), "video/mp4");
		        	startActivity(Intent.createChooser(intent, getString(R.string.choose_video_play)));
				}else { //delete button in Dialog
					File deleteFile = listVideoFiles.get(position);
					// The entry leaves the list before the file is deleted, and the grid is then
					// refreshed to close the gap.
					listVideoFiles.remove(position);
					deleteFile.delete();
					View view = getView();
					if (view != null) {
						GridView gv_list_video = view.findViewById(R.id.gv_list_video);
						((listVideoAdapter)gv_list_video.getAdapter()).notifyDataSetChanged();
					}
				}
			}
		});
		 dialogBuilder.setTitle(R.string.choose_action);
		 AlertDialog dialog = dialogBuilder.create();	
		 dialog.show();
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		View rootView = getView();
		if (rootView != null) {
			GridView gv_list_video = rootView.findViewById(R.id.gv_list_video);
			// Five columns in landscape, three otherwise.
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				gv_list_video.setNumColumns(5);
			} else {
				gv_list_video.setNumColumns(3);
			}
		}
	}
    
}
