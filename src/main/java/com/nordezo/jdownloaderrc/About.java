/*
 * Shows an information screen with two web views filled from the bundled About.html and Help.html
 * assets. It also shows a version label read from the installed package's metadata, and an Up
 * button in the action bar closes the screen.
 */
package com.nordezo.jdownloaderrc;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class About extends SherlockActivity {

    @SuppressWarnings("rawtypes")
    public void onCreate(Bundle savedInstanceState) 
    {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.about);
      WebView wv = (WebView) findViewById(R.id.WebViewAbout);
      String htmlAbout = Tools.readAssets("About.html",this);
      wv.loadData(htmlAbout, "text/html", "utf-8");

      TextView tv_version = (TextView) findViewById(R.id.TextViewVersion);
      // Only the package name of the component is used, so passing the client fragment class
      // yields this app's own version name.
      String version = getVersionName(this, JDownloaderRCClientFragment.class);
      // When the package lookup fails the version is null, and the label keeps whatever text the
      // layout gives it.
      if(version != null){
    	  tv_version.setText("Version "+version);
      }
    
      WebView wvh = (WebView) findViewById(R.id.WebViewHelp);
      String htmlHelp = Tools.readAssets("Help.html",this);
      wvh.loadData(htmlHelp, "text/html", "utf-8");
      
      final ActionBar actionBar = getSupportActionBar();
      actionBar.setDisplayHomeAsUpEnabled(true);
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

    /**
     * Resolves the package that owns the given class through a ComponentName and asks the package
     * manager for that package's version name. It returns null when the package manager reports no
     * such package.
     */
    @SuppressWarnings("rawtypes")
	public static String getVersionName(Context context, Class cls)
    {
      String s = null;
      try {
          ComponentName comp = new ComponentName(context, cls);
          PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
          s= pinfo.versionName;
      } catch (android.content.pm.PackageManager.NameNotFoundException e) {
      }
        return s;
    }
}
