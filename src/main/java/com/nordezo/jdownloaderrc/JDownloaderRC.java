/*
 * Hosts the app's main screen as three action bar tabs. Each tab's fragment is created the first
 * time the tab is chosen and afterwards only detached and reattached, so its state survives
 * switching. On creation the activity also opens the shared preferences into a static field. When
 * it is launched by a share intent carrying text, it URL-decodes that text and sends it to the
 * server as links. The options menu opens the About screen.
 */
package com.nordezo.jdownloaderrc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nordezo.jdownloaderrcrss.JDownloaderRCRSSFragment;
import com.nordezo.jdownloaderrcsearch.JDownloaderRCSearchFragment;

import java.net.URLDecoder;

public class JDownloaderRC extends SherlockFragmentActivity {
    public static final String TAG = "JDownloaderRCTab";
	
    static final String PREFS = "JdownloaderRCPrefsFile";
	/**
	 * Static, so it outlives this activity instance; loadingConfig fills it before any tab is
	 * added.
	 */
	static SharedPreferences settings = null;
	static TabWidget tabWidget = null;
	
	private final int SHOW_ABOUT=1;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final ActionBar actionBar = getSupportActionBar();
        // Tabs mode makes the action bar show the three tabs added below; the title and home icon
        // are hidden, so only the tab icons appear.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        setContentView(R.layout.main);    
        loadingConfig();
        
        Tab tab = actionBar.newTab();
        tab.setIcon(R.drawable.icon);
        tab.setTabListener(new TabListener<JDownloaderRCClientFragment>(
        		this,"Main",JDownloaderRCClientFragment.class));
        // Adding the first tab to an empty tab bar selects it, which runs onTabSelected and puts
        // the client fragment on screen.
        actionBar.addTab(tab);
        
        tab = actionBar.newTab();
        tab.setIcon(R.drawable.rss);
        tab.setTabListener(new TabListener<JDownloaderRCRSSFragment>(
        		this,"Rss",JDownloaderRCRSSFragment.class));
        actionBar.addTab(tab);
        
        tab = actionBar.newTab();
        tab.setIcon(R.drawable.search);
        tab.setTabListener(new TabListener<JDownloaderRCSearchFragment>(
        		this,"Search",JDownloaderRCSearchFragment.class));
        actionBar.addTab(tab);
        
        TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);        
        tabHost.setup();

        // Links from IntentShare        
        Intent intent = getIntent();
        String action = intent.getAction();
		// Only ACTION_SEND with an EXTRA_TEXT extra is handled; a normal launch just shows the
		// tabs.
		if(intent!=null && action!=null &&
		   getIntent().getAction().equals(Intent.ACTION_SEND))
		{
			Bundle extras = intent.getExtras(); 
			if(extras.containsKey(Intent.EXTRA_TEXT)) 
			{
			   String link = extras.getString(Intent.EXTRA_TEXT);
               try {
				// Percent escapes and plus signs are decoded, so a shared "a%2Fb+c" becomes "a/b
				// c" before it is sent.
				link = URLDecoder.decode(link);
				// The confirmation toast appears only if addLinks returns without throwing; any
				// failure, including an unreachable server, is shown instead.
				JDownloaderRCClientFragment.getAPI(getApplicationContext()).addLinks(link);
				Tools.quickMessage(this,getResources().getString(R.string.message_links_added));
               } catch (Exception e) {
				e.printStackTrace();
				Tools.quickMessage(this, e.getMessage() + "\n" + getResources().getString(R.string.message_error_connexion));
               } 
			}		
		}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	Log.i(TAG, "onPause");
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	Log.i(TAG, "onResume");
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
        Log.i(TAG, "onConfigurationChanged");
    }
    
    /**
     * Keeps one fragment per tab, found or created under the tab's tag. It shows or hides that
     * fragment by attaching and detaching it in its own transactions rather than in the one passed
     * in.
     */
    public class TabListener<T extends Fragment> implements com.actionbarsherlock.app.ActionBar.TabListener {
        private final SherlockFragmentActivity mActivity;
        private final String mTag;
        private final Class<T> mClass;
        // The fragment field.
        private Fragment mFragment;

        public TabListener(SherlockFragmentActivity activity, String tag, Class<T> clz) {
            mActivity = activity; 
            mTag = tag;
            mClass = clz;
            
            // Check to see if we already have a fragment for this tab, probably
            // from a previously saved state.  If so, deactivate it, because our
            // initial state is that a tab isn't shown.
    		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            // A fragment restored under this tag, for example after a rotation, is kept in
            // mFragment and reused rather than a second one being created.
            mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);     
            if (mFragment != null && !mFragment.isDetached()) {
                ft.detach(mFragment);
                ft.commit();
            }
        }

        public void onTabSelected(Tab tab, FragmentTransaction ft) {
    		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
            if (mFragment == null) {
                // Created lazily from the class name and added to the content view under the tag,
                // so the constructor's lookup can find it again after a restore.
                mFragment = Fragment.instantiate(mActivity, mClass.getName());
                transaction.add(android.R.id.content, mFragment, mTag);
                transaction.commit();
            } else {
                transaction.attach(mFragment);                
                transaction.commit();
            }           
        }

        public void onTabUnselected(Tab tab, FragmentTransaction ft) {
    		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
            if (mFragment != null) {
                transaction.detach(mFragment);
                // Allowing state loss keeps a tab switch during state saving from throwing; the
                // detach may then be missing from the saved state.
                transaction.commitAllowingStateLoss();
            }
        }

        public void onTabReselected(Tab tab, FragmentTransaction ft) {
            // User selected the already selected tab. Usually do nothing.
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }
    
    private void loadingConfig(){
    	try {
			settings = getSharedPreferences(PREFS, MODE_PRIVATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_about:
 	           try {
	            	Intent intent = new Intent(JDownloaderRC.this, About.class);
	            	// No onActivityResult is defined in this class, so the SHOW_ABOUT request code
	            	// gets no handling here.
	            	startActivityForResult(intent, SHOW_ABOUT);
	 	       } catch (Exception e) {
		            e.printStackTrace();
		       }
       	   return true;
           default:
               // Returning false leaves any other menu item to be handled elsewhere.
               return false;
        }
    }
        
}
