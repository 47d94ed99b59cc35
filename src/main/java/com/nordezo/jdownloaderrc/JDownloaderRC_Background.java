/*
 * Handles shared text without showing a screen. It opens the shared preferences and, when started
 * with ACTION_SEND carrying EXTRA_TEXT, URL-decodes the text and sends it to the server as links.
 * A toast reports success or failure, and the activity then finishes.
 */
package com.nordezo.jdownloaderrc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TabWidget;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.net.URLDecoder;

public class JDownloaderRC_Background extends SherlockFragmentActivity{
    public static final String TAG = "JDownloaderRCTab";
	
    static final String PREFS = "JdownloaderRCPrefsFile";
	static SharedPreferences settings = null;
	static TabWidget tabWidget = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingConfig();
        
        // Links from IntentShare        
        Intent intent = getIntent();
        String action = intent.getAction();
		if(intent!=null && action!=null &&
		   getIntent().getAction().equals(Intent.ACTION_SEND))
		{
			Bundle extras = intent.getExtras(); 
			if(extras.containsKey(Intent.EXTRA_TEXT)) 
			{
			   String link = extras.getString(Intent.EXTRA_TEXT);
               try {
				link = URLDecoder.decode(link);
				JDownloaderRCClientFragment.getAPI(getApplicationContext()).addLinks(link);
				Tools.quickMessage(this,getResources().getString(R.string.message_links_added));
               } catch (Exception e) {
				e.printStackTrace();
				Tools.quickMessage(this, e.getMessage() + "\n" + getResources().getString(R.string.message_error_connexion));
               } 
			}		
		}
		// Reached after success, after failure and for intents without shared text, so the
		// activity never stays open.
		finish();        
    }
	
    private void loadingConfig(){
    	try {
			settings = getSharedPreferences(PREFS, MODE_PRIVATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
        
}
