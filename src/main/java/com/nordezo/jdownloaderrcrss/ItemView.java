package com.nordezo.jdownloaderrcrss;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.nordezo.jdownloaderrc.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Fetches the page of one feed item, following redirects, and lists the links found in it. The
 * filtered list holds only links whose type a known site pattern set.
 */
public class ItemView extends ListActivity {

	private static String TAG = "ItemView";
	/**
	 * Each instance, a recreated one too, keeps its own lists and dialog for its own task.
	 */
	private Links mLinks = null;
	private Links mLinksFiltered = null;


	private ProgressDialog pd = null;
	/** Redirects followed for this page; a loop ends after 20. */
	private int redirects = 0;
	private boolean viewFilteredLinks = true;
	private String url = null;

	private final int MENU_OPEN = 0;
	private final int MENU_SHOW = 1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_view);

		Intent i = getIntent();
		String title = i.getStringExtra("title");
		url = i.getStringExtra("link");

		TextView tv_title = (TextView) findViewById(R.id.TextViewItemTitle);
		tv_title.setText(title);

		// The user cannot cancel this dialog. It is dismissed in onPostExecute.
		pd = ProgressDialog.show(this, "Working...", "Loading Data...", true,false);

		mLinks = new Links();
		mLinksFiltered = new Links();

		new DownloadLinksTask().execute(url);

	}

	@Override
	protected void onDestroy() {
		// The dialog goes with this activity, even while its task still runs.
		pd.dismiss();
		super.onDestroy();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.addSubMenu(0, MENU_OPEN, 0, getResources().getString(R.string.menu_open)).setIcon(R.drawable.ic_menu_more);
		menu.addSubMenu(0, MENU_SHOW, 0, getResources().getString(R.string.menu_show)).setIcon(android.R.drawable.ic_menu_revert);

		return true;

	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SHOW:

			// Filtered is the default view, so the first press shows the full list.
			viewFilteredLinks = !viewFilteredLinks;

			if (viewFilteredLinks) {

				if (mLinksFiltered != null) {
					setListAdapter(new LinksAdapter(this, mLinksFiltered.getLinks()));
				}
			}
			else {
				if (mLinks != null) {
					setListAdapter(new LinksAdapter(this, mLinks.getLinks()));
				}

			}

			return true;
		case MENU_OPEN:
			if (url != null) {
				Uri uri = Uri.parse(url);
				Intent intentUrl = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intentUrl);
			}

			return true;
		}
		return false;
	}

	/**
	 * Does network I/O on the calling thread. Returns "result" once a body was read. Returns null
	 * when there is no body, or when a non-200 reply has no Location header. Throws after 20
	 * redirects.
	 */
	public String extractLink(String url) throws IOException
	{

		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 60000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		// Prepare a request object
		AndroidHttpClient httpclient = AndroidHttpClient.newInstance("Android");
		HttpGet httpget = new HttpGet(url);

		// Execute the request
		HttpResponse response;

		response = httpclient.execute(httpget);

		// Examine the response status
		int statusCode = response.getStatusLine().getStatusCode();

		// Any non-200 status is treated as a possible redirect. With several Location headers the
		// last one is followed.
		if (statusCode != HttpStatus.SC_OK ) {
			// Follow the redirect, if any
			Header[] headers = response.getHeaders("Location");
			httpclient.close();
			url = null;
			if (headers != null) {
				if (headers.length != 0) {
					if (++redirects > 20) throw new IOException("Too many redirects");
					String newUrl = headers[headers.length - 1].getValue();
					url = this.extractLink(newUrl);
				}
			}
		}
		else {

			// The fetched page itself is listed first as an "http" link.
			Link mlink = new Link();
			mlink.setLink(url);
			mlink.setType("http");
			mLinks.add(mlink);

			// Get hold of the response entity
			HttpEntity entity = response.getEntity();

			url = null;

			// If the response does not enclose an entity, there is no need
			// to worry about connection release
			if (entity != null) {

				// Unwraps the body if it is gzip-encoded.
				InputStream instream = AndroidHttpClient.getUngzippedContent(entity);

				BufferedReader reader = new BufferedReader(new InputStreamReader(instream));

				Pattern plink = Pattern.compile("^http://");

				// Known site names and their patterns come from string-array resources
				Resources r = getResources();
				// SiteName and SitePattern are parallel arrays: pattern i belongs to site i, so
				// SitePattern must be at least as long.
				final String[] siteName = r.getStringArray(R.array.SiteName);
				final String[] sitePattern = r.getStringArray(R.array.SitePattern);

				Pattern[] pattern = new Pattern[siteName.length];

				for (int i =0; i< siteName.length; i++) {
					pattern[i] = Pattern.compile(sitePattern[i]);
				}

				String line;
				StringTokenizer st;
				String token;

				while( ( line = reader.readLine() ) != null )
				{
					// Splitting on double quotes makes each quoted attribute value, such as an
					// href, its own token.
					st = new StringTokenizer(line, "\"" );
					while( st.hasMoreTokens() ){
						token= st.nextToken();

						Link foundLink = new Link();

						if( plink.matcher(token).find() ) {
							foundLink.setLink(token);
							foundLink.setType("http");
						}
						for (int i =0; i< siteName.length; i++) {
							if( pattern[i].matcher(token).find() ) {
								foundLink.setType(siteName[i]);
							}

						}

						if (foundLink.getLink() != null) {
							mLinks.add(foundLink);
							// Reference comparison against the interned "http" literal used in
							// setType above.
							if (foundLink.getType() != "http") {
								mLinksFiltered.add(foundLink);
							}
						}
					}
				}

				instream.close();
				url = "result";
			}
			httpclient.close();
		}

		return url;
	}

	/** Threaded download of links in web page. */
	private class DownloadLinksTask extends AsyncTask<String, Integer, String> {
		protected void onPreExecute() {
		}

		/**
		 * An exception's message becomes the result for onPostExecute to show; null means success.
		 */
		protected String doInBackground(String... url) {
			String ret = null;

			try {
				ItemView.this.extractLink(url[0]);
			} catch (Exception e) {
				e.printStackTrace();
				ret = e.getMessage();
			}

			return ret;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Runs on the UI thread. The filtered list is shown even after an error, so partial
		 * results stay visible.
		 */
		protected void onPostExecute(String result) {

			if (result != null) {
				AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(ItemView.this).create();
				alertDialog.setTitle("Loading error");
				alertDialog.setMessage(result);
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
				  } });
				alertDialog.show();
			}

			LinksAdapter adapterFiltered = null;
			if (mLinksFiltered != null) {

				adapterFiltered = new LinksAdapter(ItemView.this, mLinksFiltered.getLinks());
			}

			setListAdapter(adapterFiltered);
			pd.dismiss();
		}
	}

}
