package com.garbenia.strongestwifi;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Locale;

public class About extends Activity implements View.OnClickListener {
	/**
	 * Stays empty if the package lookup fails, so the version label and the feedback subject then
	 * carry no version.
	 */
	String versionName = "";
	Button rateButton;
	Button feedbackButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setTitle(getString(R.string.menu_about));

		// Get version name
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {}

		// Set about data
		TextView aboutCopyright = (TextView) findViewById(R.id.aboutCopyright);
		// The year comes from the device clock when the screen is created and is appended with no
		// separator.
		aboutCopyright.setText(getString(R.string.copyright) + Calendar.getInstance().get(Calendar.YEAR));
		TextView aboutVersionName = (TextView) findViewById(R.id.aboutVersionName);
		aboutVersionName.setText(versionName);

		// Load changelog into WebView
		WebView helpWv = (WebView) findViewById(R.id.helpWv);
		helpWv.setScrollbarFadingEnabled(false);
		helpWv.loadDataWithBaseURL("app:baseurl", readAssetText("changelog"), "text/html; charset=UTF-8", null, null);

		rateButton = (Button) findViewById(R.id.helpRateBtn);
		feedbackButton = (Button) findViewById(R.id.helpFeedbackBtn);
		rateButton.setOnClickListener(this);
		feedbackButton.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Helper.mainActivityInBackground = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		Helper.mainActivityInBackground = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Returns true for every item, so all selections count as handled, though only the home
		// item closes the screen.
		return true;
	}

	// Button click event
	@Override
	public void onClick(View btn) {
		// Rate app
		if (btn == rateButton) {
			String url = "market://details?id=" + getPackageName();
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
			// Send feedback
		} else if (btn == feedbackButton) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@app-support.example" });
			i.putExtra(Intent.EXTRA_SUBJECT, "Feedback " + getString(R.string.app_name) + " " + versionName);
			startActivity(Intent.createChooser(i, "Select email application."));
		}
	}

	// Opens the localized asset text (eg. to load the changelog)
	private String readAssetText(String filename) {
		// Get user language
		String language = Locale.getDefault().getLanguage().substring(0, 2).toLowerCase();
		// Do not use any language other than German or English, set default as English
		if (!language.equals("de")) {
			// Any language but de falls back to en; e.g. a default locale of fr turns changelog
			// into changelog_en.html, while de gives changelog_de.html.
			language = "en";
		}
		// Assemble file name
		filename += "_" + language + ".html";
		// Read contents
		StringBuilder buf = new StringBuilder();
		// On an IOException the text read so far, possibly empty, is still returned and shown.
		try {
			InputStream in = getAssets().open(filename);
			// Bytes are decoded as ISO-8859-1 and lines are joined with no separator, so line
			// breaks in the asset are dropped.
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
			String str;
			while ((str = br.readLine()) != null) {
				buf.append(str);
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Make the black background transparent
		return buf.toString().replace("background-color:black", "background-color:transparent");
	}
}
