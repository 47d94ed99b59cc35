/*
 * Reads an HTML asset, named by getPage(), into a string and shows it in a WebView. The action
 * bar's Up button only finishes the activity, and subclasses change nothing but the asset name.
 */
package com.nordezo.jdownloaderrc;

import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Screen showing the bundled Help page. The Up button in the action bar only closes it.
 */
public class Help extends SherlockActivity {

    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.page);
      WebView wv = (WebView) findViewById(R.id.WebViewPage);
      // The asset text is passed inline through loadData, so the page has no base URL of its own.
      wv.loadData(Tools.readAssets(getPage(), this), "text/html", "utf-8");

      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /** The asset this screen shows. */
    protected String getPage() {
        return "Help.html";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
