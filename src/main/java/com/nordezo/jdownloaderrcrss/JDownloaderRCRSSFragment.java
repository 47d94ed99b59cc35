/*
 * Shows the items of a chosen RSS feed in a list. Feed URLs and their titles are read from shared
 * preferences as semicolon-separated strings into two parallel lists. The titles fill a spinner,
 * and the spinner position indexes the URLs. Picking an entry clears the cached items and runs
 * DownloadRssTask, which fetches the feed off the UI thread and installs an ItemsAdapter. The
 * settings menu opens ConfigRss, and tapping an item opens ItemView with that item's title and
 * link.
 */
package com.nordezo.jdownloaderrcrss;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nordezo.jdownloaderrc.R;
import com.nordezo.parserxml.Parser;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JDownloaderRCRSSFragment extends SherlockListFragment {

	private final String TAG = "JDownloaderRCRSSFragment";
	
	// Shared Pref save in file
	static final String PREFS = "JdownloaderRCPrefsFile";
	// The SharedPreferences object where setting will be saved and restored
    SharedPreferences settings;
	
	/**
	 * Static, so the last fetched feed outlives this fragment instance; the background task only
	 * fetches while it is null, which is why each new selection sets it to null first.
	 */
	private static Items mItems=null;
	private ItemsAdapter itemsAdapter=null;
	private Spinner sp;
	/**
	 * Starts at -1 so the first selection, position 0, differs from it and starts a download.
	 */
	private int selectedSpinner = -1;
	private final int MENU_CONFIG=0;
	private static ProgressDialog pd=null;
	private final int RESULT_CONFIG=0;
	
	ArrayList<String> mLinksRss = new ArrayList<String>();
	ArrayList<String> mLinksRssTitle = new ArrayList<String>();
	
	public JDownloaderRCRSSFragment() {
	}
	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_rss, container, false);
		setHasOptionsMenu(true);
		
        sp = (Spinner) view.findViewById(R.id.SpinnerRss);
        loadingRssUrlAndUpdate();
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Selecting the position already loaded does nothing, so the same feed is not
				// fetched twice.
				if ((selectedSpinner != position) && (mLinksRss != null)) {
					selectedSpinner = position;
					mItems=null;
					new DownloadRssTask().execute(mLinksRss.get(position));
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// ----------------------------------------------------------------
	protected void loadingRssUrl() {
		
		mLinksRssTitle = new ArrayList<String>();
		settings = getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Loadding titles
		String rssStringTitle=settings.getString("rss_url_title", null);
		if (null != rssStringTitle) {
			StringTokenizer st = new StringTokenizer(rssStringTitle, ";");
			while(st.hasMoreTokens()) {
				mLinksRssTitle.add(st.nextToken());
			} 
		}
		// With no stored titles, each link gets "_" plus its URL as title: rss_url
		// "a.org/feed;b.org/rss" yields "_a.org/feed" and "_b.org/rss". StringTokenizer drops
		// empty tokens, so "a;;b" gives two entries.
		boolean copyingTitle = false;
		if (mLinksRssTitle.size() == 0) {
			copyingTitle = true;
		}
		// Loadding links
		mLinksRss = new ArrayList<String>();
		String rssString=settings.getString("rss_url", null);
		if (null != rssString) {
			StringTokenizer st = new StringTokenizer(rssString, ";");
			while(st.hasMoreTokens()) {
				String link = st.nextToken();
				mLinksRss.add(link);
				if (copyingTitle) {
					mLinksRssTitle.add("_" + link);
				}
			} 
		}
	}
	
	/**
	 * Needs sp to be set first; it is called from onCreateView and again after the config screen
	 * returns.
	 */
	protected void loadingRssUrlAndUpdate() {
		
		loadingRssUrl();
				
		// Update Spinner
		ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, mLinksRssTitle);
		sp.setAdapter(adapter);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activity_rss, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
		switch (item.getItemId()) {
		case R.id.rss_settings: {
			try {
				intent = new Intent(getActivity(), ConfigRss.class);
				startActivityForResult(intent, MENU_CONFIG);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		default:
			return false;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("CheckStartActivity", "onActivityResult and resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_FIRST_USER from the config screen reloads the URLs and rebuilds the spinner.
		if (resultCode == Activity.RESULT_FIRST_USER) { // RssConfig
			loadingRssUrlAndUpdate();
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent i;
		
		// The list position indexes mItems directly, since the ItemsAdapter is built from
		// mItems.getItems().
		i = new Intent(getActivity(), ItemView.class);
		// il will be better to pass the item to ItemView
		i = i.putExtra("title", mItems.getItem(position).getTitle());
		i = i.putExtra("link", mItems.getItem(position).getLink());
		startActivity(i);
	}
	
	private Items getRSS(String rssUrl)
	{
		Items items = null; 
		
		try
		{
			Log.d("DEBUG", "Entered:" + rssUrl);
			
			// If link start without http:// or https://, we add it
			Pattern phttp;
			Matcher matcher;
			phttp = Pattern.compile("^https?://");

			matcher = phttp.matcher(rssUrl);
			if (!matcher.find()) {
				Log.i(TAG,"not maching http : adding !!");
				rssUrl = "http://" + rssUrl;
			}
			
			Parser parser = new Parser(rssUrl);
			items = parser.getItems();
			Log.i(TAG,"Size : " + items.size());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return items;
	}

	private class DownloadRssTask extends AsyncTask<String, Integer, Items> {
	     protected void onPreExecute()
	     {
	         // Indeterminate, non-cancelable dialog; the old adapter is emptied so stale items
	         // disappear while loading.
	         pd = ProgressDialog.show(JDownloaderRCRSSFragment.this.getActivity(), "Working...", "Loading Rss...", true,
					false);
	         if(itemsAdapter!=null)
	         {
	        	 itemsAdapter.clean();
	        	 itemsAdapter.notifyDataSetChanged();
	         }
	     }
	     
		protected Items doInBackground(String... url) {
			// Reuses mItems when it is already set, skipping the network.
			if (mItems==null)
			{
				mItems = getRSS(url[0]);
			}
			return mItems;
		     
	     }
	     protected void onProgressUpdate(Integer... progress)
	     {
	     }
	     protected void onPostExecute(Items result)
	     {
	    	 Log.i(TAG,"onPostExecute");
	    	 // When the fetch failed, mItems is null and the previous, emptied adapter (or null)
	    	 // is set instead; the dialog is dismissed either way.
	    	 if (mItems!=null)
	    	 {
	    		 itemsAdapter = new ItemsAdapter(getActivity(), mItems.getItems() );
	    	 }
	    	 setListAdapter( itemsAdapter );
	    	 pd.dismiss();    	 
	     }  
	}

}
