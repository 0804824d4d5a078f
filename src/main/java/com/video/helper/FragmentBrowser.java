/*
 * Shows a web page in a WebView and turns video requests into download offers. Each resource
 * request passes through shouldInterceptRequest; a video match gets an empty response, and a
 * dialog is posted through handler whose positive button passes the Uri to
 * MainActivity.activity.addDownload. On API levels up to Jelly Bean, onShowCustomView reads a
 * fullscreen video's Uri by reflection and offers it the same way. Both clients drive the
 * ProgressBar pb_webview: it is shown when a page starts, filled as the page loads and hidden at
 * 100. History moves through saveState and restoreState, and the fragment is retained across
 * activity re-creation.
 */
package com.video.helper;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.lang.reflect.Field;

public class FragmentBrowser extends Fragment {


	
	/**
	 * Bound to the thread that creates the fragment; callbacks running on other threads post their
	 * dialogs through it, so the dialogs are built on that thread.
	 */
	private Handler handler = new Handler();
	
	
	private WebView wv;
	
	
	/**
	 * Filled by onDetach with the WebView's state; it is created on the first detach and reused on
	 * later ones.
	 */
	private Bundle rootSave;
	
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.fragment_main, container, false);
    	// A retained instance gets a new view when its activity is re-created; the old WebView
    	// goes first.
    	if (wv != null) wv.destroy();
    	wv = rootView.findViewById(R.id.wv);
    	
    	// Below Lollipop only the String-url form of shouldInterceptRequest exists; the other
    	// branch uses the WebResourceRequest form with the same matching.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
    	
	    	wv.setWebViewClient(new WebViewClient() {
	    		
	    		
	    		@Override
	    		public void onLoadResource(WebView view, String url) {
	    			super.onLoadResource(view, url);
	    		}
	    		
	    		@Override
	    		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	    			// Called off the UI thread. A url matches when its host contains scontent or
	    			// its path contains .mp4, and then only if the path also contains video: path
	    			// /v/video/a.mp4 matches, while /clip.mp4 passes the first test, fails the
	    			// second and loads normally.
	    			Uri uri = Uri.parse(url);
	    			if (uri != null) {
	    				String host = uri.getHost();
	    				if (host != null) {
	    					
			    			if (host.contains("scontent") || (uri.getPath() != null && uri.getPath().contains(".mp4"))) {
			    				String path = uri.getPath();
			    				if (path != null && path.contains("video")) {
			    					handler.post(new Runnable() {
										@Override
										public void run() {
											AlertDialog.Builder downloadAskBuilder = new AlertDialog.Builder(MainActivity.activity);
							    			downloadAskBuilder.setTitle(R.string.ask_download);
							    			downloadAskBuilder.setMessage(R.string.want_download);
							    			downloadAskBuilder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													MainActivity.activity.addDownload(uri);
												}
											});
							    			downloadAskBuilder.setNegativeButton(android.R.string.cancel, null);
							    			AlertDialog downloadAsk = downloadAskBuilder.create();
							    			downloadAsk.show();
										}
			    					});
			    					// the video is offered for download instead of being loaded in the page
			    					return new WebResourceResponse("", "", null);
			    				}
			    			}
	    				}
	    			}
	    			// The default handling returns no response, so the WebView loads the resource
	    			// itself.
	    			return super.shouldInterceptRequest(view, url);
	    		}
	    		
	
	    		@Override
	    				public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    				// getView is null once the fragment's view is gone, so the bar is only
	    				// touched while it exists.
	    				View views = getView();
	    				if (views != null) {
	    					ProgressBar pb = views.findViewById(R.id.pb_webview);
	    					pb.setVisibility(View.VISIBLE);
	    				}
	    			}

	    	});
    	} else {
    		wv.setWebViewClient(new WebViewClient() {
	    		
	    		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
	    		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
					
	    			// Same test and dialog as the pre-Lollipop client, but the Uri is read
	    			// straight from the request instead of being parsed from a string.
	    			Uri uri = request.getUrl();
	    			if (uri != null) {
	    				String host = uri.getHost();
	    				if (host != null) {
	    					
			    			if (host.contains("scontent") || (uri.getPath() != null && uri.getPath().contains(".mp4"))) {
			    				String path = uri.getPath();
			    				if (path != null && path.contains("video")) {
			    					handler.post(new Runnable() {
										@Override
										public void run() {
											AlertDialog.Builder downloadAskBuilder = new AlertDialog.Builder(MainActivity.activity);
							    			downloadAskBuilder.setTitle(R.string.ask_download);
							    			downloadAskBuilder.setMessage(R.string.want_download);
							    			downloadAskBuilder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													MainActivity.activity.addDownload(uri);
												}
											});
							    			downloadAskBuilder.setNegativeButton(android.R.string.cancel, null);
							    			AlertDialog downloadAsk = downloadAskBuilder.create();
							    			downloadAsk.show();
										}
			    					});
			    					// the video is offered for download instead of being loaded in the page
			    					return new WebResourceResponse("", "", null);
			    				}
			    			}
	    				}
	    			}
	    			return super.shouldInterceptRequest(view, request);
	    		}
	        		
		
	    		@Override
	    				public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    				View views = getView();
	    				if (views != null) {
	    					ProgressBar pb = views.findViewById(R.id.pb_webview);
	    					pb.setVisibility(View.VISIBLE);
	    				}
	    			}
	
	    	});
    	}
    	
    	wv.setWebChromeClient(new WebChromeClient() {
    	    
			@Override
			public void onProgressChanged (WebView view, int progress) {
				View views = getView();
				if (views != null) {
					ProgressBar pb = views.findViewById(R.id.pb_webview);
		    		if (progress == 100) pb.setVisibility(View.GONE);
		    		else pb.setProgress(progress);
				}
			}
    	
    	

	    	@Override
	        public void onShowCustomView(View view, CustomViewCallback callback) {
	    		
	            // Jelly Bean and older only; newer releases pass the view to the default handling.
	            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
	               Log.e(null, "Custom View");
	               if (view instanceof FrameLayout) {
	                  // on old WebViews the fullscreen video's uri is read via reflection
	                  try {
	                     FrameLayout frame = (FrameLayout) view;
	                     // The frame's focused child is read as an instance of this inner class;
	                     // its this$0 field leads to the enclosing object, whose superclass
	                     // declares the mUri and mPlayer fields read below.
	                     Field outerField = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView").getDeclaredField("this$0");
	                     outerField.setAccessible(true);
	                     Field uriField = outerField.getType().getSuperclass().getDeclaredField("mUri");
	                     uriField.setAccessible(true);
						 Field playerField = outerField.getType().getSuperclass().getDeclaredField("mPlayer");
	                      playerField.setAccessible(true);
	                     Object videoViewInstance = outerField.get(frame.getFocusedChild());
	                     if (videoViewInstance != null) {
	                        Object uriInstance = uriField.get(videoViewInstance);
	                        if (uriInstance != null) {
	        					Object player = playerField.get(videoViewInstance);
	        					// The dialog is offered only when the enclosing object, its Uri
	        					// and its player are all non-null.
	        					if (player != null) {
	        						Uri murl = (Uri)uriInstance;
	        						
									handler.post(new Runnable() {
										@Override
										public void run() {
											AlertDialog.Builder downloadAskBuilder = new AlertDialog.Builder(MainActivity.activity);
							    			downloadAskBuilder.setTitle(R.string.ask_download);
							    			downloadAskBuilder.setMessage(R.string.want_download);
							    			downloadAskBuilder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													MainActivity.activity.addDownload(murl);
												}
											});
							    			downloadAskBuilder.setNegativeButton(android.R.string.cancel, null);
							    			AlertDialog downloadAsk = downloadAskBuilder.create();
							    			downloadAsk.show();
										}
			    					});
        							
        						}
		                        
	                     	}
	                    }
	                     
	                  } catch(Exception e) {
	                     // A missing class or field, or a focused child of another type, ends up
	                     // here and leaves the custom view without an offer.
	                     e.printStackTrace();}
	               }
	            } else {
	               super.onShowCustomView(view, callback);
	            }
	        }
    	});
    	
    	// Scripts and built-in zoom controls apply to every page this view loads.
    	wv.getSettings().setJavaScriptEnabled(true);
    	wv.getSettings().setBuiltInZoomControls(true);
    	
    	// A saved Bundle restores the back and forward history; without one, the start page is
    	// loaded.
    	if (savedInstanceState != null)wv.restoreState(savedInstanceState);
    	else wv.loadUrl("http://www.facebook.com");
    	
    	
    	return rootView;
    } 
    
    @Override
    public void onDestroy() {
    	// Releases the WebView only when the fragment itself is destroyed, which for a retained
    	// fragment is not every activity re-creation.
    	wv.destroy();
    	super.onDestroy ();
    }
    
    public void forward() {
    	// Does nothing before the view exists or when there is no history in that direction.
    	if (wv != null && wv.canGoForward()) wv.goForward();
    }
    
    public void backward() {
    	if (wv != null && wv.canGoBack()) wv.goBack();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// The history saved here comes back through savedInstanceState in onCreateView and
    	// onActivityCreated.
    	wv.saveState(outState);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// A second restore from the same Bundle, run after the view is built.
		if (savedInstanceState != null) wv.restoreState(savedInstanceState);
		// From here on, the instance outlives activity re-creation and keeps wv until the next
		// onCreateView replaces it.
		setRetainInstance(true);
    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
    	if (rootSave == null) rootSave = new Bundle();
    	// Every detach writes into the same Bundle, over the state saved at the previous detach.
    	wv.saveState(rootSave);
    }
    
}
