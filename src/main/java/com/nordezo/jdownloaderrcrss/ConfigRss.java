/*
 * Lets the user edit a list of RSS feed URLs and their titles, kept in shared preferences.
 * onCreate reads two ';'-separated strings into parallel lists and shows them through
 * LinksRssAdapter. Add appends the typed URL and title, and clicking an entry copies it back into
 * the input fields. Save joins the lists, writes them back and finishes with RESULT_FIRST_USER.
 * Leaving the screen any other way discards the edits.
 */
package com.nordezo.jdownloaderrcrss;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.nordezo.jdownloaderrc.R;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class ConfigRss extends ListActivity {
	static final String PREFS = "JdownloaderRCPrefsFile";
	SharedPreferences settings;

	private final String TAG = "ConfigRss";

	/**
	 * Parallel lists: title i belongs to URL i, and the saved strings keep that order.
	 */
	private ArrayList<String>mLinksRss = new ArrayList<String>();
	private ArrayList<String>mLinksRssTitle = new ArrayList<String>();

	private LinksRssAdapter adapterLinksRss = null;

	private EditText eNewRss = null;
	private EditText eNewRssTitle = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.config_rss);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		eNewRss = (EditText) findViewById(R.id.EditTextNewRss);
		eNewRssTitle = (EditText) findViewById(R.id.EditTextNewRssTitle);
		Button buttonAdd = (Button) findViewById(R.id.ButtonAddRss);
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String newRssTitle = eNewRssTitle.getText().toString();
				String newRss = eNewRss.getText().toString();

				// An empty URL is ignored. An empty title is stored as "_" and the URL, as the
				// feeds without titles are shown, so the saved titles keep in line with the URLs.
				if (!newRss.equals("")) {
					adapterLinksRss.addItem(newRss, newRssTitle.equals("") ? "_" + newRss : newRssTitle);
					adapterLinksRss.notifyDataSetChanged();
				}
			}
		});

		Button buttonSave = (Button) findViewById(R.id.ButtonSaveRss);
		buttonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String config = null;
				String configTitle = null;

				Log.i(TAG, "Saving config");
				// We need an Editor object to make preference changes.
				settings = getSharedPreferences(PREFS, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();

				// Set "config" to the config string
				if (adapterLinksRss.getCount() > 0) {
					for (int i=0; i< adapterLinksRss.getCount(); i++) {
						// Prints each URL to standard output as it is joined.
						System.out.println(adapterLinksRss.getItem(i));
						if (config == null) {
							config = (String) adapterLinksRss.getItem(i);
						}
						else {
							config = config.concat(";"+adapterLinksRss.getItem(i));
						}
						if (configTitle == null) {
							configTitle = (String) adapterLinksRss.getItemTitle(i);
						}
						else {
							configTitle = configTitle.concat(";"+adapterLinksRss.getItemTitle(i));
						}
					}
					editor.putString("rss_url", config.trim());
					editor.putString("rss_url_title", configTitle.trim());
				}
				else {
					// putString with null removes the key, so the next onCreate gets the null
					// default and starts with empty lists.
					editor.putString("rss_url", null);
					editor.putString("rss_url_title", null);
				}

				// Commit the edits!
				editor.commit();

				Intent in = new Intent();
				// RESULT_FIRST_USER with an empty Intent is returned only after saving.
				setResult(RESULT_FIRST_USER, in);
				finish();

			}
		});

		// Restore preferences
		settings = getSharedPreferences(PREFS, MODE_PRIVATE);
		// Récupére le titre du flux RSS si stocké en settings
		String rssStringTitle = settings.getString("rss_url_title", null);
		if (rssStringTitle != null) {
			StringTokenizer st = new StringTokenizer(rssStringTitle, ";");
			while( st.hasMoreTokens() ){
				mLinksRssTitle.add(st.nextToken());
			}
		}
		boolean copyingTitle = false;
		if (mLinksRssTitle.size() == 0) copyingTitle = true;

		// Récupére l'URL du flux RSS si stocké en settings
		String rssString = settings.getString("rss_url", null);
		if (rssString != null) {
			StringTokenizer st = new StringTokenizer(rssString, ";");
			while( st.hasMoreTokens() ){
				String link = st.nextToken();
				mLinksRss.add(link);
				if (copyingTitle) {
					mLinksRssTitle.add("_"+link);
				}
			}
		}

		// mLinksRss is set at its declaration and never reassigned here, so the adapter is always
		// built, and it is empty when nothing was stored.
		if (mLinksRss != null) {
			adapterLinksRss = new LinksRssAdapter(this, mLinksRss, mLinksRssTitle);
		}
		setListAdapter(adapterLinksRss);

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Fills the input fields with the clicked feed's URL and title.
		eNewRss.setText((CharSequence) adapterLinksRss.getItem(position));
		eNewRssTitle.setText((CharSequence) adapterLinksRss.getItemTitle(position));
	}
	@Override
	protected void onPause() {

		// Nothing is saved on pause; the preferences change only through the Save button.
		super.onPause();

	}
}
