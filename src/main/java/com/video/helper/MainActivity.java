/*
 * Hosts a browser screen and lets toolbar buttons swap it for a downloads list, a video overview
 * or a help dialog. Links found while browsing go to addDownload, which queues them with the
 * system DownloadManager and keeps each returned ID in a shared vector until the completion
 * broadcast removes it. Ad settings are applied before content is shown. A banner and an
 * interstitial are then requested, and an ad error brings up a fallback bubble that the back
 * button hides first.
 */
package com.video.helper;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.appnext.appnextsdk.Appnext;
import com.bvznimpz.hkhxxjyt230802.AdConfig;
import com.bvznimpz.hkhxxjyt230802.AdListener;
import com.bvznimpz.hkhxxjyt230802.EulaListener;
import com.bvznimpz.hkhxxjyt230802.Main;

import java.util.Vector;

public class MainActivity extends ActionBarActivity implements View.OnClickListener, AdListener, EulaListener {

	//REPLACE THIS WITH YOUR APP ID, API KEY AND PLACEMENT ID 
	//FOR WHICH YOU WANT ADS TO BE DISPLAYED
	
    private boolean wasAdLoaded;
    private boolean bannerad, adshow;


	/**
	 * Holds the IDs that addDownload got back from enqueue. The completion receiver removes them,
	 * so the vector lists downloads this instance started that have not yet finished. getDownloads
	 * hands out this same object, so callers see later changes.
	 */
	private Vector<Long> downloadIds = new Vector<Long>();
	
	private ShareActionProvider mShareActionProvider;
	private FragmentBrowser fragmentBrowser;

	/**
	 * Set in onCreate, so it holds the most recently created instance.
	 */
	public static MainActivity activity;

	private Handler handler = new Handler();

	private Main main;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Assigned before super.onCreate, so code run while fragments are restored there can
		// already reach this instance.
		activity = this;
		super.onCreate(savedInstanceState);
        // Configuration and both listeners are set before Main is built, so ad callbacks arriving
        // after the requests reach this activity.
        AdConfig.setAppId(0);
        AdConfig.setApiKey("YOUR_API_KEY");

		AdConfig.setEulaListener(this);

        AdConfig.setAdListener(this);
        AdConfig.setCachingEnabled(true);
        AdConfig.setPlacementId(0);
        AdConfig.setEulaLanguage(AdConfig.EulaLanguage.ENGLISH);
		ActionBar actionBar = getSupportActionBar();
		        actionBar.hide();
		setContentView(R.layout.activity_main);


		// On first creation the browser is added under the tag "Browser". After recreation the
		// fragment manager has already restored it, so it is looked up by that tag instead of
		// adding a second copy.
		if (savedInstanceState == null) {
			fragmentBrowser = new FragmentBrowser();
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragmentBrowser, "Browser").commit();
		} else fragmentBrowser = (FragmentBrowser)getSupportFragmentManager().findFragmentByTag("Browser");
		// The browser is not restored when another screen was shown; a new one is shown when chosen.
		if (fragmentBrowser == null) fragmentBrowser = new FragmentBrowser();
		//Adding Download Listener
		registerReceiver(downloadCompleteListener, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		// Every toolbar button is routed to onClick, which dispatches on the view ID.
		findViewById(R.id.action_back).setOnClickListener(this);
		findViewById(R.id.action_forward).setOnClickListener(this);
		findViewById(R.id.action_share).setOnClickListener(this);
		findViewById(R.id.action_downloads).setOnClickListener(this);
		findViewById(R.id.action_videooverview).setOnClickListener(this);
		findViewById(R.id.action_webbrowser).setOnClickListener(this);
		findViewById(R.id.action_help).setOnClickListener(this);

		main = new Main(this);
		// Requests a banner and a smartwall interstitial. The interstitial is shown from
		// onAdCached once it is cached.
		main.start360BannerAd(this);
		main.startInterstitialAd(AdConfig.AdType.smartwall);

	}

	// Broadcast Receiver for Downloads
	private BroadcastReceiver downloadCompleteListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// Falls back to 0 when the extra is missing.
			Long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
			// Because id is a boxed Long, Vector.remove(Object) matches by value, not by index. An
			// ID this activity never queued leaves the vector unchanged.
			downloadIds.remove(id);
		}
	};
	
	@Override
	public void onBackPressed() {
        // appnext stays null until onAdError runs. While its bubble is visible, back only hides it
        // and does not leave the activity.
        if (appnext != null && appnext.isBubbleVisible()) {
            appnext.hideBubble();
        } else
            super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onDestroy() {
		// Pairs with the registerReceiver call in onCreate. Without it the receiver would outlive
		// the activity.
		unregisterReceiver(downloadCompleteListener);
		super.onDestroy();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
	    MenuItem item = menu.findItem(R.id.action_share);
	    // Fetch and store ShareActionProvider
	    mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
	    // The provider can be absent, so the default share intent is set only when one was found.
	    if (mShareActionProvider != null ) {
	    	mShareActionProvider.setShareIntent(getDefaultIntent());
		} 
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		return super.onOptionsItemSelected(item);
	}
	
	public void addDownload(Uri downloadUrl) {
		DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(downloadUrl);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		request.setAllowedOverRoaming(true);
		request.setVisibleInDownloadsUi(false);

		// Both the title and the file name come from the URL's last path segment. For example, a
		// URL ending in /v/clip.mp4 is saved as clip.mp4 in a fixed subfolder of the public Movies
		// directory.
		request.setTitle(downloadUrl.getLastPathSegment());
		// setNotificationVisibility exists only from API 11, so older devices keep the default
		// notification behaviour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		} 
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, String.format("%s/%s", "MyDownloaderForFacebook", downloadUrl.getLastPathSegment()));

		// The ID is stored so the completion broadcast can later remove it from downloadIds.
		long id = dm.enqueue(request);
		downloadIds.add(id);
        Toast.makeText(this, getString(R.string.start_download, downloadUrl.getLastPathSegment()), Toast.LENGTH_LONG).show();
	}
	
	public Vector<Long> getDownloads() {
		return downloadIds;
	}

    /**
     * Intent for Share Button in Actionbar
     */
	public Intent getDefaultIntent() {
	    // Shares plain text containing a store link built from this app's package name.
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/*"); 
	    intent.putExtra(Intent.EXTRA_TEXT, "Get the new video downloader for facebook on google play. https://play.google.com/store/apps/details?id=" +  getApplicationContext().getPackageName());
	    return intent;
	}

	@Override
	public void onClick(View v) {
		// Fragment swaps use commitAllowingStateLoss, so a click after the state was saved does
		// not throw. The browser instance is reused, keeping its page history, while downloads and
		// overview are created fresh each time.
		int id = v.getId();

		if(id == R.id.action_share) {
			startActivity(Intent.createChooser(getDefaultIntent(), "Choose app to using"));
		} else if(id == android.R.id.home) {
			Log.e(null, "home click");
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragmentBrowser, "Browser").commitAllowingStateLoss();
		} else if (id == R.id.action_downloads) {
			getSupportFragmentManager().beginTransaction().replace(R.id.container, new FragmentDownloads(), "Downloads").commitAllowingStateLoss();
		} else if (id == R.id.action_webbrowser) {
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragmentBrowser, "Browser").commitAllowingStateLoss();
		} else if (id == R.id.action_forward) {
			// Forward and back act on the browser fragment even while another screen is displayed.
			fragmentBrowser.forward();
		} else if (id == R.id.action_back) {
			fragmentBrowser.backward();
		} else if (id == R.id.action_videooverview) {
			getSupportFragmentManager().beginTransaction().replace(R.id.container, new FragmentVideoOverview(), "VideoOverview").commitAllowingStateLoss();
		} else if (id == R.id.action_share) {
			startActivity(Intent.createChooser(getDefaultIntent(), "Which app to you want share downloader?"));
		} else if(id == R.id.action_help) {
			AlertDialog.Builder DialogHelpBuilder = new AlertDialog.Builder(this);
			DialogHelpBuilder.setTitle(R.string.help);
			DialogHelpBuilder.setMessage(R.string.help_description);
			// A null listener means OK just dismisses the dialog.
			DialogHelpBuilder.setPositiveButton(android.R.string.ok, null);
	
			AlertDialog dialog = DialogHelpBuilder.create();
			dialog.show();
		}
		
	}



    @Override
    public void onAdCached(AdConfig.AdType adType) {
        Log.e(null, "cached");
        try {
            // Shows the ad as soon as it is cached. Any exception is caught and printed, so an ad
            // failure does not crash the activity.
            main.showCachedAd(adType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onIntegrationError(String s) {

    }

    private Appnext appnext;

    @Override
    public void onAdError(String error) {
        Log.e(null, "AD ERROR " + error);

            // Each error creates a new fallback instance and replaces the previous reference,
            // which onBackPressed then checks.
            appnext = new Appnext(this);
            appnext.setAppID("YOUR_APPNEXT_APP_ID");
            appnext.showBubble();
    }

    @Override
    public void noAdListener() {

    }

    @Override
    public void onAdShowing() {
        Log.e(null, "ad show");
    }

    @Override
    public void showingEula() {

    }

    @Override
    public void onAdClosed() {

    }

    @Override
    public void onAdLoadingListener() {
        Log.e(null, "ad loading");
    }

    @Override
    public void onAdLoadedListener() {
        Log.e(null, "ad loaded");
    }

    @Override
    public void onCloseListener() {

    }

    @Override
    public void onAdExpandedListner() {

    }

    @Override
    public void onAdClickedListener() {

    }

    @Override
    public void optinResult(boolean b) {

    }
}
