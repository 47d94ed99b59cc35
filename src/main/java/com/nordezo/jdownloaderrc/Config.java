/*
 * Edits the connection and display settings kept in the shared preferences file that the main
 * screen, the widget and the share handler also open. On creation it copies the stored values into
 * the form, mapping stored numbers and strings to spinner positions, and wires check boxes that
 * enable or disable dependent controls. Pressing Save reads the form back, writes every key
 * through one editor, commits, returns RESULT_OK and closes. Leaving through the Up button closes
 * without saving.
 */
package com.nordezo.jdownloaderrc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Config extends SherlockActivity{

	/**
	 * The widget opens the same file name, so the ip and port saved here are what it reads.
	 */
	static final String PREFS = "JdownloaderRCPrefsFile";
	SharedPreferences settings;
	
    /**
     * Maps each delay label to milliseconds; for example "5 minutes" maps to 5*60*1000 = 300000.
     */
    private static final Map<String, Integer> mymapDelay;
	static
	{
		mymapDelay = new ConcurrentHashMap<String, Integer>() {{
			put("5 seconds",5*1000);
			put("30 seconds",30*1000);
			put("1 minute",1*60*1000);
			put("5 minutes",5*60*1000);
			put("15 minutes",15*60*1000);
		}};
	}
	
	@SuppressWarnings("rawtypes")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config);
		EditText e_ip = (EditText) findViewById(R.id.EditTextIP);
		EditText e_port = (EditText) findViewById(R.id.EditTextPort);
		try{
			  settings = getSharedPreferences(PREFS, MODE_PRIVATE);
			  e_ip.setText(settings.getString("ip","127.0.0.1"));
			  e_port.setText(String.valueOf(settings.getInt("port",10025)));
			  
			  final int delay = settings.getInt("refreshDelay",60000);
			  boolean autorefresh = settings.getBoolean("autoRefresh",true);
			  int spinnerPosition = 0;
			  // Picks the first bucket whose upper bound holds the stored delay, so values between
			  // the presets round up. For example, 120000 ms lands in position 3, and anything
			  // above 300000 lands in position 4.
			  if(delay<=5000) spinnerPosition = 0;
			  else if(delay<=30000) spinnerPosition = 1;
			  else if(delay<=60000) spinnerPosition = 2;
			  else if(delay<=5*60000) spinnerPosition = 3;
			  else spinnerPosition = 4;
			  
			  // Font Size
			  final String fontSize = settings.getString("fontSize", "Medium");
			  int spinnerFontSizePosition;
			  // Any stored size other than "Little" or "Medium" selects position 2. Save stores
			  // the spinner's label itself, so this round trip depends on the labels in the font
			  // size array.
			  if(fontSize.equals("Little")) spinnerFontSizePosition = 0;
			  else if(fontSize.equals("Medium")) spinnerFontSizePosition = 1;
			  else spinnerFontSizePosition = 2;
			     
			  // Auto refresh
			  final CheckBox checkBoxAutoRefresh = (CheckBox) findViewById(R.id.CheckBoxRefresh);
			  checkBoxAutoRefresh.setChecked(settings.getBoolean("autoRefresh",true));
									
			  final Spinner sd = (Spinner)findViewById(R.id.spinnerDelay);
			  ArrayAdapter adapterDelay = ArrayAdapter.createFromResource(this,R.array.delays, android.R.layout.simple_spinner_item);
			  adapterDelay.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			  sd.setAdapter(adapterDelay);
			  // The enabled state follows the check box now and on every click below; a disabled
			  // spinner still keeps its selection, and Save still writes it.
			  sd.setEnabled(checkBoxAutoRefresh.isChecked());
			  sd.setSelection(spinnerPosition);

			// To enable disable delay spinner
			checkBoxAutoRefresh.setOnClickListener(new View.OnClickListener()
			    {
			        public void onClick(View v)
			        {
			        	sd.setEnabled(checkBoxAutoRefresh.isChecked());
			        }
			    });
			  
		       
			  final Spinner sf = (Spinner) findViewById(R.id.spinnerFontSize);
		      ArrayAdapter adapterFontSize = ArrayAdapter.createFromResource(this,R.array.fontsize, android.R.layout.simple_spinner_item);
		      adapterFontSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		      sf.setAdapter(adapterFontSize);
		      sf.setSelection(spinnerFontSizePosition);
		      
			  // Short View
		      final CheckBox shortViewCheckBox = (CheckBox) findViewById(R.id.CheckBoxShortView);
		      shortViewCheckBox.setChecked(settings.getBoolean("shortview",false));
		      
		      // Notification
		      final CheckBox notifyCheckBox = (CheckBox) findViewById(R.id.CheckBoxNotify);
		      notifyCheckBox.setChecked(settings.getBoolean("notify",true));

		      final CheckBox notifyCheckBoxSound = (CheckBox) findViewById(R.id.CheckBoxNotifySound);
		      notifyCheckBoxSound.setChecked(settings.getBoolean("notify_sound",false));
		      // Sound and vibrate are greyed out while notifications are off, but their checked
		      // values are still written on Save.
		      notifyCheckBoxSound.setEnabled(notifyCheckBox.isChecked());
		      
		      final CheckBox notifyCheckBoxVibrate= (CheckBox) findViewById(R.id.CheckBoxVibrate);
		      notifyCheckBoxVibrate.setChecked(settings.getBoolean("notify_vibrate",false));
		      notifyCheckBoxVibrate.setEnabled(notifyCheckBox.isChecked());

			// To enable disable notification sound and vibrate
		      notifyCheckBox.setOnClickListener(new View.OnClickListener()
			    {
			        public void onClick(View v)
			        {
			        	notifyCheckBoxSound.setEnabled(notifyCheckBox.isChecked());	        	
			        	notifyCheckBoxVibrate.setEnabled(notifyCheckBox.isChecked());	        	
			        }
			    });
			
		  }catch (Exception e) {
			  // A failure here is only logged; the Save and Up buttons below are still wired, so
			  // the form may show the layout's defaults.
			  e.printStackTrace();
		  }
		  
		  Button ButtonSave = (Button) findViewById(R.id.ButtonSaveConfig);
			ButtonSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Views are looked up again by id rather than captured, so the handler reads
					// whatever the form shows at click time.
					EditText e_ip = (EditText) findViewById(R.id.EditTextIP);
					EditText e_port = (EditText) findViewById(R.id.EditTextPort);
					CheckBox shortViewCheckBox = (CheckBox) findViewById(R.id.CheckBoxShortView);
					CheckBox notifyCheckBox = (CheckBox) findViewById(R.id.CheckBoxNotify);
					CheckBox notifyCheckBoxSound = (CheckBox) findViewById(R.id.CheckBoxNotifySound);
					CheckBox notifyCheckBoxVibrate = (CheckBox) findViewById(R.id.CheckBoxVibrate);
					CheckBox checkBoxAutoRefresh = (CheckBox) findViewById(R.id.CheckBoxRefresh);
					Spinner spinnerDelay = (Spinner) findViewById(R.id.spinnerDelay);
					String selectedDelay = (String)spinnerDelay.getSelectedItem();
					
					Spinner spinnerFontSize = (Spinner) findViewById(R.id.spinnerFontSize);
					try {
						settings = getSharedPreferences(PREFS, MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("ip", e_ip.getText().toString().trim());
						// An empty or non-numeric port throws NumberFormatException. Nothing from
						// this save is committed then, and the screen stays open with the error.
						editor.putInt("port",Integer.parseInt(e_port.getText().toString().trim()));
						
						// Translates the label back to milliseconds; any label not matched here,
						// including "15 minutes", stores 900000.
						if(selectedDelay.equals("5 seconds")) editor.putInt("refreshDelay",5*1000);
						else if(selectedDelay.equals("30 seconds")) editor.putInt("refreshDelay",30*1000);
						else if(selectedDelay.equals("1 minute")) editor.putInt("refreshDelay",60*1000);
						else if(selectedDelay.equals("5 minutes")) editor.putInt("refreshDelay",5*60*1000);
						else editor.putInt("refreshDelay",15*60*1000);
						
						editor.putString("fontSize", (String) spinnerFontSize.getSelectedItem());
						editor.putBoolean("autoRefresh", checkBoxAutoRefresh.isChecked());
						if(shortViewCheckBox.isChecked()) editor.putBoolean("shortview", true);
						else editor.putBoolean("shortview", false);
						
						if(notifyCheckBox.isChecked()) editor.putBoolean("notify", true);
						else editor.putBoolean("notify",false);
						editor.putBoolean("notify_sound", notifyCheckBoxSound.isChecked());
						editor.putBoolean("notify_vibrate", notifyCheckBoxVibrate.isChecked());
						// commit writes synchronously, so the values are stored before the caller
						// gets RESULT_OK.
						editor.commit();
					} catch (Exception e) {
						e.printStackTrace();
						// The toast shows the exception's message, such as the
						// NumberFormatException text for a bad port. The early return skips
						// setResult and finish.
						Tools.quickMessage(Config.this, e.getMessage());
						return;
					}					
					Intent mIntent = new Intent();
					// The empty intent carries no data; the caller learns only that the settings
					// were saved.
					setResult(RESULT_OK, mIntent);
					finish();
				}
			});

		final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            // Closes without touching preferences; since setResult was not called, the result
            // stays the activity default of RESULT_CANCELED.
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }    
}
