/*
 * Static helpers for UI feedback and asset loading: a modal dialog with a single OK button, a long
 * toast, and reading a text asset into one string.
 */
package com.nordezo.jdownloaderrc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Tools {

	public static void messageBox(Context caller, String title, String text) {
		AlertDialog alertDialog = new AlertDialog.Builder(caller).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(text);
		// The listener does nothing, so pressing OK only closes the dialog.
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();
	}

	public static void quickMessage(Context caller, String message) {
		Toast.makeText(caller, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Lines are joined with no separator, so "a\nb" yields "ab"; returns null for an empty asset
	 * or when opening or reading fails.
	 */
	public static String readAssets(String name, Context caller) {
		BufferedReader in = null;
		String ret = null;
		try {
			in = new BufferedReader(new InputStreamReader(caller.getAssets()
					.open(name)));
			String line;
			while ((line = in.readLine()) != null) {
				if (ret == null)
					ret = line;
				else
					ret += line;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
}
