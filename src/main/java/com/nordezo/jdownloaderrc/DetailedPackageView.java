/*
 * Builds a list of the package's files from the serialized DownloadPackage in the intent, and
 * sends that package's name to JDownloaderRCClientFragment.removePackage when the button is
 * pressed. The name is both the screen title and the only key the removal uses.
 */
package com.nordezo.jdownloaderrc;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.nordezo.jdownloaderrc_api.DetailedViewPackageAdapter;
import com.nordezo.jdownloaderrc_api.DownloadPackage;

/**
 * Shows the files of the package passed in the "package" extra, at the saved font size, and
 * removes that package from the server on request.
 */
public class DetailedPackageView extends ListActivity {
	/**
	 * Same file name that the settings screen and the tests write to; with any other name the font
	 * size would always fall back to "Medium".
	 */
	static final String PREFS = "JdownloaderRCPrefsFile";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.package_view);

		// The "package" extra is required: without it dp is null and the next line throws.
		final DownloadPackage dp = (DownloadPackage) getIntent().getSerializableExtra("package");
		setTitle(dp.getPackageName());

		// getPackagesInfo supplies one row per file of the package.
		DetailedViewPackageAdapter adapter = new DetailedViewPackageAdapter(this, dp.getPackagesInfo());
		adapter.setFontSize(getSharedPreferences(PREFS, MODE_PRIVATE).getString("fontSize", "Medium"));
		setListAdapter(adapter);

		Button buttonRemove = (Button) findViewById(R.id.ButtonRemovePackage);
		buttonRemove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The server's answer is shown as it comes; null when the request failed.
				Tools.quickMessage(DetailedPackageView.this,
						JDownloaderRCClientFragment.removePackage(dp.getPackageName()));
			}
		});
	}
}
