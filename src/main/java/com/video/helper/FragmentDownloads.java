/*
 * Lists the download ids from MainActivity.activity.getDownloads(), showing each one's title and
 * progress from DownloadManager. While the fragment is resumed, a Timer runs timerTask every 500
 * ms off the UI thread. The task finds ids that are finished or no longer known and posts their
 * removal, together with a list refresh, to the UI thread through handler. The adapter works on
 * that same Vector, so those removals change its rows directly. The adapter's constructor does the
 * same pruning once, when the list is built.
 */
package com.video.helper;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class FragmentDownloads extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Runs posted work on the thread that created the fragment, the thread that may change the
	 * list's data and refresh it.
	 */
	private Handler handler = new Handler();
	
	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.fragment_download, container, false);
    	
    	ListView lv = rootView.findViewById(R.id.lv_downloads);
    	lv.setOnItemClickListener(this);
    	lv.setAdapter(new DownloadBaseAdapter());
    	
    	return rootView;
    }
    
    private class timerTask extends TimerTask {
		
    	/**
    	 * Reused on every run and cleared at its start, so each pass holds only the ids found in
    	 * that pass.
    	 */
    	private LinkedList<Long> idremove = new LinkedList<Long>();
    	
		@Override
		public void run() {
			idremove.clear();
			
			DownloadManager downloadManager = (DownloadManager)MainActivity.activity.getSystemService(Context.DOWNLOAD_SERVICE);
		    final Vector<Long> DownloadIds = MainActivity.activity.getDownloads();
		    // A copy is read here, as the UI thread adds and removes ids meanwhile.
		    Iterator<Long> iterator = new Vector<Long>(DownloadIds).iterator();
		    
		    
		    while (iterator.hasNext()) {
		    	Long id = iterator.next();
		    	// One query per id; the cursor holds one row, or none when the id is unknown.
		    	Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(id));
		    	c.moveToFirst();
		    	// An id that the download manager no longer holds gives an empty cursor and is
		    	// dropped like a finished one.
		    	int status = c.getCount() == 0 ? DownloadManager.STATUS_SUCCESSFUL : c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
		        if(status == DownloadManager.STATUS_SUCCESSFUL) idremove.addFirst(id);
		        c.close();
		    }
		    
		    // A copy goes to the handler, as the next run clears idremove.
		    final LinkedList<Long> removed = new LinkedList<Long>(idremove);
			
			// The ids are removed on the handler's thread, together with the list refresh, so the
			// list never sees its data change without a notification.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Iterator<Long> iterator = removed.iterator();
					while (iterator.hasNext()) {
						Long id = iterator.next();
						// id is a Long, so Vector.remove(Object) is chosen and removes the id by
						// value, not by index.
						DownloadIds.remove(id);
					}
					View rootView = getView();
					if (rootView != null) {
						ListView lv = rootView.findViewById(R.id.lv_downloads);
						((DownloadBaseAdapter)lv.getAdapter()).notifyDataSetChanged();
					}
				}
			});
		}
    }
    
    private class DownloadBaseAdapter extends BaseAdapter {
    	
    	/**
    	 * The constructor replaces it with the activity's own Vector, so it is the same object
    	 * that the timer prunes.
    	 */
    	private Vector<Long> DownloadItems = new Vector<Long>();
    	private DownloadManager downloadManager;
    	
    	
	    public DownloadBaseAdapter() {
	        super();
	        DownloadItems = MainActivity.activity.getDownloads();
	        
		    downloadManager = (DownloadManager)MainActivity.activity.getSystemService(Context.DOWNLOAD_SERVICE);
	        
	        LinkedList<Long> idremove = new LinkedList<Long>();
	        Iterator<Long> iterator = DownloadItems.iterator();
		    
		    while (iterator.hasNext()) {
		    	Long id = iterator.next();
		    	Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(id));
		    	c.moveToFirst();
		    	int status = c.getCount() == 0 ? DownloadManager.STATUS_SUCCESSFUL : c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
		        if(status == DownloadManager.STATUS_SUCCESSFUL) idremove.addFirst(id);
		        c.close();
		    }
		    
		    // Removal happens after the scan, because removing while iterating DownloadItems would
		    // throw ConcurrentModificationException.
		    iterator = idremove.iterator();
		    while (iterator.hasNext()) {
		    	Long id = iterator.next();
		    	DownloadItems.remove(id);
		    }
	    }
	
	    @Override
	    public int getCount() {
	        return DownloadItems.size();
	    }
	
	    @Override
	    public Object getItem(int i) {
	        return DownloadItems.get(i);
	    }
	
	    @Override
	    public long getItemId(int i) {
	        return 0; 
	    }
	
	    @Override
	    public View getView(int i, View view, ViewGroup viewGroup) {
	        
	    	if ( view == null) view = LayoutInflater.from(MainActivity.activity).inflate(R.layout.download_adapter_item, null);
	            	
	        long id = DownloadItems.get(i);
	        
	        Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(id));
	        c.moveToFirst();
	        // An id gone from the download manager keeps the row as it is until the timer drops it.
	        if (c.getCount() == 0) { c.close(); return view; }
	        long DownloadedBytes = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
	        long DownloadSize = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
	        String downloadTitleD = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
	            	
	        TextView downloadTitle = view.findViewById(R.id.download_title);
	        downloadTitle.setText(downloadTitleD);
	        ProgressBar pb = view.findViewById(R.id.download_progress);
	        // Percent of bytes received: 512 of 2048 bytes gives 25.0, shown as 25 on a bar whose
	        // max is 100.
	        double percent = (double)DownloadedBytes / (double)DownloadSize * 100;
	        pb.setMax(100);
	        pb.setProgress((int)percent);
	        
	        c.close();
	        
	        return view;
	    }
    }
    
    private Timer timer;
    
    @Override
    public void onResume () {
    	super.onResume();
    	if (timer != null) {
    		timer.cancel();
    	}
    	timer = new Timer();
    	// The first run comes after 500 ms and then every 500 ms; any timer left from an earlier
    	// resume is cancelled first, so only one polls.
    	timer.schedule(new timerTask(), 500, 500);
    	
    }
    
    @Override
    public void onStop () {
    	super.onStop();
    	if (timer != null) {
    		// cancel stops further runs and purge drops the cancelled tasks; the next resume makes
    		// a new Timer, because a cancelled one cannot schedule again.
    		timer.cancel();
    		timer.purge();
    		timer = null;
    	}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
}
