/*
 * Keeps a list screen in step with a remote downloader reached through the shared static `api`
 * object: it shows status, speed, package counts and the package list, and raises a notification
 * when a package reaches 100%. `onCreateView` loads the preferences, which builds or re-aims
 * `api`, and then schedules `mUpdateTimeTask` on a UI-thread Handler. That runnable starts an
 * `updateTask` and reposts itself with a short or long delay. `updateTask` fetches in the
 * background into shared fields, then `onPostExecute` writes them to the views, with
 * `timerRunning` and `lastError` passing state between the two. Menu actions send single commands
 * on background threads and report the reply through `quickMessage`, which moves the toast onto
 * the UI thread.
 */
package com.nordezo.jdownloaderrc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nordezo.jdownloaderrc_api.DownloadPackage;
import com.nordezo.jdownloaderrc_api.JDownloader_API_NIGHTLY;
import com.nordezo.jdownloaderrc_api.JDownloader_API_STABLE;
import com.nordezo.jdownloaderrc_api.Jdownloader_API;
import com.nordezo.jdownloaderrc_api.PackageAdapter;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JDownloaderRCClientFragment extends SherlockListFragment {
	public static final String TAG = "JDdownloaderRCClient";
	View mView;

	/**
	 * Written by `updateTask.doInBackground` and read by `onPostExecute` on the UI thread; each
	 * refresh overwrites all four.
	 */
	private String speed;
	/**
	 * Replaced on every successful refresh; `onPostExecute` compares it with "RUNNING".
	 */
	private String downloadstatus = "unknown";
	private String currentcount;
	private String finishedcount;

	/**
	 * True between `onPause` and `onResume`; it picks the long reschedule delay and the short
	 * package list, and stops `onPostExecute` from touching the list adapter.
	 */
	private boolean isPaused = false;
	/**
	 * Static, so the Help screen opens at most once per process even when the fragment is
	 * recreated.
	 */
	private static boolean Help_shown = false;
	/**
	 * `mpackage` is the latest fetched list; `mpackageOld` is the list from the previous
	 * successful refresh, used to spot packages that just reached 100%.
	 */
	private com.nordezo.jdownloaderrc_api.Package mpackage;
	private com.nordezo.jdownloaderrc_api.Package mpackageOld;
	/**
	 * Set at the start of a background fetch and cleared when the result is shown or the fetch
	 * throws, so a refresh started meanwhile skips the fetch.
	 */
	boolean timerRunning = false;

	private PackageAdapter adapter = null;
	/**
	 * Static and shared with `addLinks`, `removePackage` and `getAPI`, so it outlives any one
	 * fragment; the first refresh may swap it for the nightly variant.
	 */
	private static Jdownloader_API api;
	/**
	 * Null means the last remote call succeeded; catch blocks set it, and `onPostExecute` branches
	 * on it to pick the error or the data path.
	 */
	String lastError = null;

	private ProgressBar pg_loading = null;
	private TextView tv_status = null;
	private TextView tv_globalinfos = null;

	/* get from preferences */
	private String jdownloader_ip;
	private int jdownloader_port;
	/**
	 * Milliseconds: 60000 is one minute between refreshes, overwritten from preferences; 900000 is
	 * fifteen minutes while in background.
	 */
	private int timerDelay = 60000;
	private int timerDelayOnPause = 900000;
	private boolean shortView = false;
	private boolean notify = true;
	private boolean notifySound = false;
	private boolean notifyVibrate = false;
	private boolean autoRefresh = true;
	private boolean showNews = false;
	/**
	 * Used as a preference key whose default is true, so news shows once per key until `checkNews`
	 * stores false.
	 */
	private String showNewsVersion = "shownews.0.1.1";
	private NotificationManager mNotificationManager;
	private String fontSize;
	/* end preferences */

	private Handler mHandler;
	final long mStartTime = 0;


	/**
	 * 0 means the remote version hasn't been read yet; the first refresh compares it with the
	 * stable threshold 9568 to choose the API variant.
	 */
	private int JDownloaderRC_version = 0;
	private int JDownloaderRC_Stable_version = 9568;

	/**
	 * A single notification id, so each finished-package notification replaces the previous one
	 * instead of stacking.
	 */
	private final int JDownloaderRC_ID = 1;

	/**
	 * Request codes for `startActivityForResult`, matched in `onActivityResult`.
	 */
	private final int RESULT_CONFIG = 0;
	private final int SHOW_NEWS = 2;
	private final int SHOW_CAPTCHA = 3;
	private final int SHOW_HELP = 4;
	SharedPreferences settings;
	/**
	 * Preference file name, also read by the static `getAPI`.
	 */
	static final String PREFS = "JdownloaderRCPrefsFile";

	/* updater */
	private Runnable mUpdateTimeTask = new Runnable() {
		// Starts one refresh, then reposts itself. With auto refresh on and in foreground the next
		// run is after `timerDelay` (60000 ms by default); in background it is after 900000 ms.
		// With auto refresh off it doesn't repost, and only `initTimer` or `pauseTimer` schedules
		// it again.
		public void run() {
			/* UITask */
			new updateTask().execute();

			/* modify delay depending on status */
			if (!autoRefresh) {
				Log.i(TAG, "mUpdateTimeTask run : no delay, no refresh");
			} else if (!isPaused) {
				Log.i(TAG, "mUpdateTimeTask run : short delay, not on pause");
				mHandler.postDelayed(this, timerDelay);
			} else {
				Log.i(TAG, "mUpdateTimeTask run : long delay, on pause");
				mHandler.postDelayed(this, timerDelayOnPause);
			}

		}
	};

	/* moved to background */
	@Override
	public void onPause() {
		super.onPause();
		/* set timer to long delay */
		isPaused = true;
		pauseTimer();
	}

	public void onStop(Bundle savedInstanceState) {
		super.onStop();
		pauseTimer();
	}

	public void onStart(Bundle savedInstanceState) {
	}

	/* back in foreground */
	@Override
	public void onResume() {
		super.onResume();
		// Cleared before the 500 ms refresh, so that refresh fetches the full list and reschedules
		// with the short delay.
		isPaused = false;
		initTimer(500);

	}

	public void onFreeze(Bundle savedInstanceState) {

	}

	public void onRestart(Bundle savedInstanceState) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// No refresh outlives the fragment.
		if (mHandler != null) mHandler.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){ 
		mView = inflater.inflate(R.layout.main_client, container, false);
	    AdView mAdView = (AdView) mView.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
	    // Needed for `onCreateOptionsMenu` to be called on this fragment.
	    setHasOptionsMenu(true);

		mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		tv_status = (TextView) mView.findViewById(R.id.TextViewStatus);
		pg_loading = (ProgressBar) mView.findViewById(R.id.ProgressBarLoading);
		tv_globalinfos = (TextView) mView.findViewById(R.id.TextViewGlobalInfos);

		/* Load configuration file */
		loadingConfig();
		checkNews();

		/* Update data from webservice */
		mHandler = new Handler();
		mHandler.postDelayed(mUpdateTimeTask,timerDelay);

		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		    @Override
		    public boolean onItemLongClick(AdapterView<?> av, View v,
		    		int position, long id) {
		    	// Returning true consumes the long press, so it triggers nothing else.
		    	return true;
		    }
		});
	}

	/* show news once after the app is updated */
	protected void checkNews() {
		// True the first time this news key is read; after starting the News screen it stores
		// false with `commit`, so the next launch skips it.
		if (showNews) {
			try {
				Intent intentNews = new Intent(getActivity(), News.class);
				startActivityForResult(intentNews, SHOW_NEWS);
				settings = getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
				showNews = false;

				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(showNewsVersion, false);
				editor.commit();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/* load preferences */
	private void loadingConfig() {
		try {
			settings = getActivity().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			jdownloader_ip = settings.getString("ip", "127.0.0.1");
			jdownloader_port = settings.getInt("port", 10025);

			timerDelay = settings.getInt("refreshDelay", 60000);
			shortView = settings.getBoolean("shortview", false);
			notify = settings.getBoolean("notify", true);
			notifySound = settings.getBoolean("notify_sound", false);
			notifyVibrate = settings.getBoolean("notify_vibrate", false);
			autoRefresh = settings.getBoolean("autoRefresh", true);
			showNews = settings.getBoolean(showNewsVersion, true);
			fontSize = settings.getString("fontSize", "Medium");

			// A stable client is built only once; later calls re-aim the existing object, which
			// keeps whichever variant the version check chose.
			if (api == null) {
				api = new JDownloader_API_STABLE(jdownloader_ip, jdownloader_port);
			} else {
				api.setIpServer(jdownloader_ip);
				api.setPortServer(jdownloader_port);
			}
		} catch (Exception e) {
			showError(e.getMessage());
		}
	}

	/**
	 * Without a live shared client it builds a fresh stable one from the stored address each call
	 * and doesn't keep it in `api`.
	 */
	public static Jdownloader_API getAPI(Context ctxt) {
		if (JDownloaderRCClientFragment.api != null) return JDownloaderRCClientFragment.api;
		else {
			SharedPreferences settings = ctxt.getSharedPreferences(JDownloaderRCClientFragment.PREFS, Context.MODE_PRIVATE);
			return new JDownloader_API_STABLE(settings.getString("ip", "127.0.0.1"), settings.getInt("port", 10025));
		}
	}

	/* webservice community - start */
	private void startDownload() {
		// Each remote action below follows this pattern: clear `lastError`, call the server, and
		// toast either the server's reply or the exception message.
		try {
			lastError = null;
			String result = api.startDownload();
			quickMessage(result);
		} catch (Exception e) {
			lastError = e.getMessage();
			// Shown now, since the next refresh clears lastError.
			quickMessage(lastError);
		}
	}

	/* webservice community - stop */
	private void stopDownload() {
		try {
			lastError = null;
			String result = api.stopDownload();
			quickMessage(result);
		} catch (Exception e) {
			lastError = e.getMessage();
			quickMessage(lastError);
		}
	}

	/* webservice community - toggle */
	private void toggleDownload() {
		try {
			lastError = null;
			String result = api.toggleDownload();
			quickMessage(result);
		} catch (Exception e) {
			lastError = e.getMessage();
			quickMessage(lastError);
		}
	}

	/* webservice community - pause */
	private void pauseDownload() {
		try {
			lastError = null;
			String result = api.pauseDownload();
			quickMessage(result);
		} catch (Exception e) {
			lastError = e.getMessage();
			quickMessage(lastError);
		}
	}

	/* webservice community - restart Jdownloader */
	private void restartJdownloader() {
		try {
			lastError = null;
			String result = api.restart();
			quickMessage(result);
		} catch (Exception e) {
			lastError = e.getMessage();
			quickMessage(lastError);
		}
	}
	
	/* webservice community - reconnect Jdownloader */
	private void reconnectJdownloader() {
		try {
			lastError = null;
			String result = api.reconnect();
			quickMessage(result);
		} catch (Exception e) {
			lastError = e.getMessage();
			quickMessage(lastError);
		}
	}
	
	/**
	 * Sent only after the user confirms in the shutdown dialog.
	 */
	private void shutdownJdownloader() {
		try {
			lastError = null;
			String result = api.shutdown();
			quickMessage(result);
		} catch (Exception e) {
			lastError = e.getMessage();
			quickMessage(lastError);
		}
	}

	/* webservice community - add Links */
	public static boolean addLinks(String link) {
		try {
			// The link is percent-decoded before sending. If no API exists yet it is only logged.
			// The result tells whether the link was sent.
			String s = URLDecoder.decode(link);
			if (api == null) {
				Log.i("", "API is null");
			} else {
				api.addLinks(s);
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/* webservice community - remove Package */
	public static String removePackage(String packageName) {

		// The name is URL-encoded as UTF-8 before sending; any exception, including a null `api`,
		// gives a null result.
		String s = null;
		try {
			s = api.removePackage(URLEncoder.encode(packageName, "UTF8"));
		} catch (Exception e) {
		}
		return s;
	}

	/* webservice community - Activate Premium */
	private void activatePremium() {
		try {

			lastError = null;
			// Same call with true here and false in `desactivatePremium`; the reply is toasted and
			// no refresh is started.
			String result = api.setPremiumEnable(true);
			quickMessage(result);
		} catch (Exception e) {
			lastError = e.getMessage();
			quickMessage(lastError);
		}

	}

	/* webservice community - desactivate Premium */
	private void desactivatePremium() {
		try {
			lastError = null;
			String result = api.setPremiumEnable(false);
			quickMessage(result);
		} catch (Exception e) {
			lastError = e.getMessage();
			quickMessage(lastError);
		}
	}

	/* webservice community - set download max */
	private void setDownloadMax(String max) {
		try {
			lastError = null;
			// The typed text is forwarded unchanged; the server decides whether it is a valid
			// number.
			String result = api.setDownloadMax(max);
			quickMessage(result);
		} catch (Exception e) {
			lastError = e.getMessage();
			quickMessage(lastError);
		}
	}

	/* webservice community - set download speed limit */
	private void setDownloadSpeedLimit(String value) {
		try {
			lastError = null;
			String result = api.setDownloadSpeedLimit(value);
			quickMessage(result);
		} catch (Exception e) {
			lastError = e.getMessage();
			quickMessage(lastError);
		}
	}

	/* create Menu with items */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.activity_client, menu);
	}

	/* handle click on the items in menu */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_add_links:
			final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(getResources().getString(R.string.menu_add_links));
			alert.setMessage(R.string.menu_add_links_message);
			final EditText input = new EditText(getActivity());
			alert.setView(input);

			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String value = input.getText().toString();
							// Counted as each link is sent, so only the links the server took are reported.
							final int[] nbLinks = {0};

							Pattern p = Pattern.compile("(https?://[^\\s\\n\\r>]+)[\\s\\n\\r>]?");
							// Match the compiled pattern with the String
							Matcher m = p.matcher(value);

							// add every link found
							while (m.find()) {
								final String link = m.group(1);
								// `AsyncTask.execute` runs these runnables one at a time in order
								// on its serial executor, so the count message queued after the
								// loop runs after every add.
								AsyncTask.execute(new Runnable() {
									public void run() {
										if (addLinks(link)) nbLinks[0]++;
									}
								});
							}
							// The label is read on the UI thread, while the fragment is attached,
							// and not inside the background runnable.
							final String linksAdded = getResources().getString(R.string.message_links_added);
							AsyncTask.execute(new Runnable() {
								public void run() {
									quickMessage(nbLinks[0] + " " + linksAdded);
								}
							});
						}
					});
			alert.show();
			// The refresh is scheduled five seconds after the dialog opens, not when the links are
			// confirmed; it replaces the pending one.
			initTimer(5000);
			return true;
		case R.id.menu_update:
			// A manual refresh; if a fetch is already in progress, the background step skips
			// fetching.
			new updateTask().execute();
			return true;

		case R.id.menu_stop_start:
			// The toggle and the refresh that follows share the default serial executor, so the
			// refresh reads the state after the toggle call returns.
			AsyncTask.execute(new Runnable() {
				public void run() {
					toggleDownload();
				}
			});
			new updateTask().execute();
			return true;
		case R.id.menu_pause:
			AsyncTask.execute(new Runnable() {
				public void run() {
					pauseDownload();
				}
			});
			new updateTask().execute();
			return true;
		case R.id.menu_reconnect:
			AsyncTask.execute(new Runnable() {
				public void run() {
					reconnectJdownloader();
				}
			});
			new updateTask().execute();
			return true;
		case R.id.menu_activate_premium:
			AsyncTask.execute(new Runnable() {
				public void run() {
					activatePremium();
				}
			});
			return true;
		case R.id.menu_desactivate_premium:
			AsyncTask.execute(new Runnable() {
				public void run() {
					desactivatePremium();
				}
			});
			return true;

		case R.id.menu_set_speed_limit:
			// Set an EditText view to get user input
			final AlertDialog.Builder alertDownloadSpeed = new AlertDialog.Builder(getActivity());
			alertDownloadSpeed.setTitle(getResources().getString(R.string.menu_set_speed_limit));
			alertDownloadSpeed.setMessage(getResources().getString(R.string.menu_set_speed_limit_message));
			final EditText inputSpeed = new EditText(getActivity());
			// Asks for a numeric keyboard that also allows a decimal point and a sign.
			inputSpeed.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL
					| InputType.TYPE_NUMBER_FLAG_SIGNED);
			alertDownloadSpeed.setView(inputSpeed);

			alertDownloadSpeed.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String value = inputSpeed.getText().toString();
							// Only null is filtered here, so an empty entry is still sent; the
							// max-download dialog below also skips empty text.
							if (value != null) {
								AsyncTask.execute(new Runnable() {
									public void run() {
										setDownloadSpeedLimit(value);
									}
								});
							}
						}
					});
			alertDownloadSpeed.show();
			return true;
		case R.id.menu_set_max_download:
			// Set an EditText view to get user input
			final AlertDialog.Builder alertDownloadMax = new AlertDialog.Builder(getActivity());
			alertDownloadMax.setTitle(getResources().getString(R.string.menu_set_max_download));
			alertDownloadMax.setMessage(getResources().getString(R.string.menu_set_max_download_message));
			final EditText inputMax= new EditText(getActivity());
			inputMax.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL
					| InputType.TYPE_NUMBER_FLAG_SIGNED);
			alertDownloadMax.setView(inputMax);

			alertDownloadMax.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String value = inputMax.getText().toString();
							Log.i(TAG, "set max download : " + value);
							// Empty input is ignored here, so nothing is sent.
							if (value != null && value.length() > 0) {
								AsyncTask.execute(new Runnable() {
									public void run() {
										setDownloadMax(value);
									}
								});
							}
						}
					});
			alertDownloadMax.show();
			return true;
		case R.id.menu_restart:
			AsyncTask.execute(new Runnable() {
				public void run() {
					restartJdownloader();
				}
			});
			return true;
		case R.id.menu_shutdown:
			/* Show popup to confirm shutdown */
			final AlertDialog.Builder alertShutdown = new AlertDialog.Builder(getActivity());
			alertShutdown.setTitle(getResources().getString(R.string.menu_shutdown));
			alertShutdown.setMessage(getResources().getString(R.string.menu_shutdown_warning_message));
			alertShutdown.setPositiveButton(getResources().getString(R.string.button_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							AsyncTask.execute(new Runnable() {
								public void run() {
									shutdownJdownloader();
								}
							});
						}
					});
			alertShutdown.setNegativeButton(getResources().getString(R.string.button_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Choosing "No" only refreshes the screen.
							new updateTask().execute();
						}
					});
			alertShutdown.show();
			return true;
		case R.id.menu_config: {
			/* Show Config */
			try {
				Intent intent = new Intent(getActivity(),
						Config.class);
				// Returning with RESULT_OK reloads the preferences in `onActivityResult`.
				startActivityForResult(intent, RESULT_CONFIG);
			} catch (Exception e) {
				quickMessage(e.getMessage());
			}
			return true;
		}

		default:
			return false;
		}
	}

	/* waiting result from activity && permit to refresh screen */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		String captcha;

		// Only RESULT_OK does anything; a cancelled result or any other code is ignored.
		switch (resultCode) {
		case Activity.RESULT_CANCELED:
			break;

		case Activity.RESULT_OK:
			// Settings may have changed address or delay, so the client is re-aimed and the
			// pending refresh is replaced with one in 500 ms.
			if (requestCode == RESULT_CONFIG) {
				// Load configuration again
				loadingConfig();
				try {
					mHandler.removeCallbacks(mUpdateTimeTask);
					mHandler.postDelayed(mUpdateTimeTask, 500);
				} catch (Exception e) {
					lastError = e.getMessage();
					if (lastError != null)
						showError(e.getMessage());
				}
			}

			if (requestCode == this.SHOW_CAPTCHA) {
				// The text the captcha screen returned is forwarded to the server; a failure is
				// only printed.
				captcha = intent.getStringExtra("captcha");

				Log.i(TAG,
						"onActivityResult SHOW_CAPTCHA " + captcha);

				try {
					api.sendCurrentCaptcha(captcha);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	/* init timer */
	private void initTimer(int start) {
		// Removes any pending run first, so at most one refresh stays scheduled; 0 posts right
		// away, any other value waits that many ms. Before `onCreateView` creates the handler this
		// does nothing.
		if (mHandler != null) {
			mHandler.removeCallbacks(mUpdateTimeTask);

			if (start == 0) {
				mHandler.post(mUpdateTimeTask);
			} else {
				mHandler.postDelayed(mUpdateTimeTask, start);
			}
		}
	}

	/* long pause with timer on app off and window hidden */
	private void pauseTimer() {
		// Keeps refreshing in background, but only every `timerDelayOnPause` ms.
		if (mHandler != null) {
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.postDelayed(mUpdateTimeTask, timerDelayOnPause);
		}
	}

	private void showError(String error) {
			/* set Status to error */
			lastError = error;

			// The status line shows the error even when the fragment is detached; the toast needs
			// resources, so it waits for `isAdded`.
			tv_status.setText(lastError);

			if (isAdded()) {
				// A null message gives the generic unknown-error text; otherwise the message is
				// followed by a line with the connection hint.
				if (error == null || lastError == null ) {
					quickMessage(getResources().getString(R.string.message_error_unknown));
				} else {
					quickMessage(lastError.concat("\n"+getResources().getString(R.string.message_error_connexion)));
				}
			}
	}

	/* async task to fill the listview */
	public class updateTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Calc the value in the background
		 * 
		 */
		@Override
		protected Object doInBackground(Object... params) {
			try {
				// Read once per fragment instance. A reply of -1, or any value above 9568, swaps
				// in the nightly client at the same address and port. A non-numeric reply throws,
				// is caught below, and the version stays 0, so the next refresh asks again.
				if (JDownloaderRC_version == 0) {
					String versionRC = api.getRCVersion();
					JDownloaderRC_version = Integer.valueOf(versionRC);
					if(JDownloaderRC_version > JDownloaderRC_Stable_version || JDownloaderRC_version == -1)
						api = new JDownloader_API_NIGHTLY(api.getIpServer(),api.getPortServer());
				}
				/* check if not already running */
				if (!timerRunning) {
					timerRunning = true;
					lastError = null;

					speed = api.getSpeed();
					downloadstatus = api.getDownloadStatus();
					currentcount = api.getDownloadCurrentCount();
					finishedcount = api.getDownloadFinishedCount();

					// A missing status is shown as localized "unknown" text rather than null.
					if (downloadstatus == null) {
						downloadstatus = getResources().getString(R.string.message_statut_unknown);/*Unknown*/
					}

					// The full list is fetched only in foreground with the long view; otherwise
					// only current downloads are fetched.
					if (!shortView && !isPaused) {
						mpackage = api.getDownloadAllList();
					} else {
						mpackage = api.getDownloadCurrentList();
					}

					// The notification check and the new snapshot are skipped if an error was
					// recorded.
					if (lastError == null) {
						/* check all new packages and notify loaded ones */

						if (mpackageOld != null && mpackage != null && notify) {
							ArrayList<DownloadPackage> mListP = mpackage.getPackages();
							ArrayList<DownloadPackage> mListPOld = mpackageOld.getPackages();

							// A package counts as just finished when it now reads "100,00" and a
							// package with the same name in the previous snapshot didn't. For
							// example, "Foo" at 87,50 then 100,00 notifies; 100,00 both times
							// doesn't; a package missing from the previous list never notifies.
							for (DownloadPackage cpackage : mListP) {
								if (cpackage.getPackagePercent().equals("100,00")) {
									for (DownloadPackage cpackageOld : mListPOld) {
										if (cpackage.getPackageName().equals(cpackageOld.getPackageName())) {
											if (!cpackageOld.getPackagePercent().equals("100,00")) {

												// same text for the ticker and the expanded notification
												int icon = R.drawable.notification_icon;
												CharSequence tickerText = cpackage.getPackageName() + getResources().getString(R.string.message_package_finished);
												long when = System.currentTimeMillis();

												Notification notification = new Notification(icon, tickerText, when);

												// The sound and vibration flags are added only when
												// set in preferences; lights are always added.
												if (notifySound) {
													notification.defaults |= Notification.DEFAULT_SOUND;
												}

												if (notifyVibrate) {
													notification.defaults |= Notification.DEFAULT_VIBRATE;
												}
												notification.defaults |= Notification.DEFAULT_LIGHTS;

												Context context = getActivity().getApplicationContext();
												CharSequence contentTitle = getResources().getString(R.string.message_download_done);
												CharSequence contentText = getResources().getString(R.string.message_package) + " : " + cpackage.getPackageName() + " "+getResources().getString(R.string.message_is_finished);
												Intent notificationIntent = new Intent(getActivity(),
														JDownloaderRC.class);
												// Tapping the notification opens the main
												// `JDownloaderRC` screen.
												PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0,
														notificationIntent, 0);

												notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
												if (mNotificationManager != null) mNotificationManager.notify(JDownloaderRC_ID, notification);
											}
										}
									}
								}
							}
						}

						// The snapshot advances only after a successful fetch, so a failed refresh
						// doesn't hide a completion from the next one.
						mpackageOld = mpackage;
					}
				}// if timerrunning

			} catch (Exception e) {
				// Releases the guard here, because the error path of `onPostExecute` doesn't clear
				// it.
				timerRunning = false;
				lastError = e.getMessage();
				e.printStackTrace();
			}
			return null;

		}

		/**
		 * Parses text that uses ',' as its decimal separator; on a `ParseException` it prints the
		 * trace and returns null.
		 */
		protected Float floatFromString(String f) {

			DecimalFormatSymbols sym = new DecimalFormatSymbols();
			sym.setDecimalSeparator(',');
			DecimalFormat form = new DecimalFormat("");
			form.setDecimalFormatSymbols(sym);

			Number num;
			try {
				num = form.parse(f);
				return num.floatValue();
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * UI Thread Pre execution
		 * 
		 */
		protected void onPreExecute() {
			// Runs on the UI thread before the fetch; each path of `onPostExecute` hides the
			// spinner again.
			pg_loading.setVisibility(View.VISIBLE);

		}

		/**
		 * UI Thread Post execution
		 * 
		 */
		@SuppressWarnings("null")
		protected void onPostExecute(Object result) {
			// Error path: the message is shown, and on the first failure in this process the Help
			// screen opens.
			if (lastError != null) {
				pg_loading.setVisibility(View.GONE);

				showError(lastError);
				if (!Help_shown) {
					Help_shown = true;
					Intent intentHelp = new Intent(getActivity(), Help.class);
					startActivityForResult(intentHelp, SHOW_HELP);

				}

			} else {

				tv_status.setText(downloadstatus);
				boolean started = downloadstatus.equals("RUNNING");

				// show Current and Finished
				String globalinfos = "";

				// Resources need an attached fragment; when detached, the info line is set empty.
				// With counts "3" and "5" and speed "120", it reads "<packages> : 3/5 - <speed> :
				// 120 Kb/s".
				if(isAdded()) {
					if (currentcount != null && finishedcount != null) {
						globalinfos = getResources().getString(R.string.message_packages)+" : " + currentcount + "/" + finishedcount;
					}

					if (speed != null) {
						globalinfos = globalinfos + " - " + getResources().getString(R.string.message_speed)+" : " + speed + " Kb/s";
					}
				}
				tv_globalinfos.setText(globalinfos);
				/* create packages view */
				if (mpackage != null && !isPaused) {
					if (adapter == null) {
						adapter = new PackageAdapter(getActivity(), mpackage.getPackages());
					} else {
						adapter.update(getActivity(), mpackage.getPackages());
					}
					adapter.setFontSize(fontSize);
					setListAdapter(adapter);

				}

				pg_loading.setVisibility(View.GONE);

				// The guard is released only after the views show this result, so the next fetch
				// can start.
				timerRunning = false;
			}
		}

	}

	/* show message */
	private void quickMessage(final String message) {
		// The replies of the remote actions come from a background thread: they are shown on the
		// UI thread, while the fragment is still attached.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mHandler.post(new Runnable() {
				public void run() {
					if (isAdded()) quickMessage(message);
				}
			});
			return;
		}
		// Reached only on the UI thread; the long toast uses the application context.
		Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}

	/** Force to run an update now **/
	public void requestUpdate() {
		// Starts a refresh outside the timer without changing the pending schedule; only an
		// exception thrown by `execute` itself is caught.
		try {
			new updateTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);

        Intent i = new Intent(getActivity(), DetailedPackageView.class);
        // The package is the one the list shows at position, passed as a Serializable extra.
        i = i.putExtra("package", (Serializable) l.getItemAtPosition(position));
        startActivity(i);
	}

}
