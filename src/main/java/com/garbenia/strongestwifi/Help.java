/*
 * Shows a help page in a WebView. The "helpContent" extra names an asset file base; readAssetText
 * adds a language suffix, reads the file and makes its black background transparent. When a
 * "helpSection" extra is given, a WebViewClient calls the page's scrollToSection once loading
 * finishes. The close button and the home arrow both finish the activity.
 */
package com.garbenia.strongestwifi;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class Help extends Activity implements View.OnClickListener {

	Button closeButton;
	String content, section;
	boolean sectionLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		ActionBar ab = getActionBar();
		if (ab!=null)
			ab.setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.menu_help));

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			content = bundle.getString("helpContent");
			if (bundle.containsKey("helpSection"))
				section = bundle.getString("helpSection");
		}

		WebView wv = (WebView)findViewById(R.id.helpWv);
		wv.setScrollbarFadingEnabled(false);
		WebSettings webSettings = wv.getSettings();
	    webSettings.setJavaScriptEnabled(true);
		wv.loadDataWithBaseURL("app:baseurl",   readAssetText(content), "text/html; charset=UTF-8", null, null);

		// The client is installed only when a section was requested; sectionLoaded is checked only
		// here, when the client is set.
		if ((section != null) && (!sectionLoaded)) {
			wv.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// escape the section so it stays a plain JavaScript string literal
					String escapedSection = section.replace("\\", "\\\\").replace("\"", "\\\"");
					// Calls a JavaScript function in the page, which works only because JavaScript
					// is enabled above.
					wv.loadUrl("javascript: scrollToSection(\"" + escapedSection + "\" );");
					sectionLoaded = true;
				}
			});
		}

		closeButton = (Button) findViewById(R.id.helpCloseBtn);
		closeButton.setOnClickListener(this);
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
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
            this.finish();
        return true;
    }

	public void onClick(View v) {
		if (v == closeButton) {
			finish();
		}
	}

    private String readAssetText(String file) {
        // Takes the first two letters of the language; any language other than German falls back
        // to English, so French loads "<content>_en.html".
        String lang = Locale.getDefault().getLanguage().substring(0,2).toLowerCase();
        if (!lang.equals("de"))
            lang = "en";
        file += "_"+lang+".html";
        StringBuilder text = new StringBuilder();
        String textLine;

        try {
            InputStream input = getAssets().open(file);
            // Decodes as ISO-8859-1 and joins lines without separators, so line breaks are
            // dropped.
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, "ISO-8859-1"));
            while ((textLine = reader.readLine()) != null) {
                text.append(textLine);
            }

            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        String asset = text.toString();
        asset = asset.replace("background-color:black", "background-color:transparent");
        return asset;
    }

}
