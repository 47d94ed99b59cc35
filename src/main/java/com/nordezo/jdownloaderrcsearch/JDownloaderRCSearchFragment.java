/*
 * Searches a remote RSS feed for the text typed in the box and lists the results. Pressing Enter
 * clears the shared mItems and starts DownloadRssTask, which shows a blocking dialog, fetches and
 * parses the feed off the main thread through getRSS, then builds the list adapter. Tapping a row
 * opens ItemView with that entry's title and link, read from the same static mItems.
 */
package com.nordezo.jdownloaderrcsearch;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.nordezo.jdownloaderrc.R;
import com.nordezo.jdownloaderrc.Tools;
import com.nordezo.jdownloaderrcrss.ItemView;
import com.nordezo.jdownloaderrcrss.Items;
import com.nordezo.jdownloaderrcrss.ItemsAdapter;
import com.nordezo.parserxml.Parser;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JDownloaderRCSearchFragment extends SherlockListFragment {
	private final String TAG = JDownloaderRCSearchFragment.class.getSimpleName();
	/**
	 * Static, so results outlive this fragment instance; written on the background thread, read on
	 * the main thread for clicks, and null until a fetch succeeds.
	 */
	private static Items mItems = null;
	private static ProgressDialog pd = null;
	private ItemsAdapter itemsAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_search, container, false);
		final EditText editTextSearch = (EditText) view.findViewById(R.id.editTextSearch);
		editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only key events carrying Enter start a search; an editor action that arrives
				// with a null event is ignored.
				if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					// Clearing here is what makes doInBackground fetch again, since it reuses
					// mItems when set.
					mItems = null;
					// The text is URL-encoded, spaces as "+".
					new DownloadRssTask().execute(URLEncoder.encode(editTextSearch.getText().toString()));
				}
				// Returning false leaves the event unconsumed, so default editor handling still
				// runs.
				return false;
			}
		});
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent i = new Intent(getActivity(), ItemView.class);
		// The position indexes mItems directly because the adapter was built from
		// mItems.getItems() in the same order.
		i = i.putExtra("title", mItems.getItem(position).getTitle());
		i = i.putExtra("link", mItems.getItem(position).getLink());
		startActivity(i);
	}
	
	/**
	 * Returns null on any failure: exceptions are printed and swallowed, so callers must check the
	 * result.
	 */
	private Items getRSS(String rssUrl) {
		Items items = null;
		try {
			Pattern phttp = Pattern.compile("^https?://");
			Matcher matcher = phttp.matcher(rssUrl);
			if (!matcher.find()) {
				rssUrl = "http://" + rssUrl;
			}
			Parser parser = new Parser(rssUrl);
			items = parser.getItems();
		} catch (Exception e) {
			e.printStackTrace();
		} 

		return items;
	}

	private class DownloadRssTask extends AsyncTask<String, Integer, Items> {
		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
			// it.
			pd = ProgressDialog.show(getActivity(), "Working...", "Searching...", true,
					false);
			if(itemsAdapter != null) {
				itemsAdapter.clean();
				itemsAdapter.notifyDataSetChanged();
			}
		}

		protected Items doInBackground(String... search) {
			if(mItems == null) {
				mItems = getRSS("http://www.filestube.com/rss.rss?q=" + search[0]);
			}
			return mItems;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Items result) {
			// The fragment left its activity while searching, e.g. on rotation: there is nothing
			// to show, and the dialog went with that activity.
			if (getActivity() == null) return;
			// When the fetch fails, the previous adapter, already emptied in onPreExecute, is set
			// again, so the list stays empty, and the user is told.
			if(mItems != null) {
				itemsAdapter = new ItemsAdapter(getActivity(), mItems.getItems());
			} else {
				Tools.quickMessage(getActivity(), getString(R.string.message_error_unknown));
			}
			setListAdapter(itemsAdapter);
			pd.dismiss();
		}
	}

}
