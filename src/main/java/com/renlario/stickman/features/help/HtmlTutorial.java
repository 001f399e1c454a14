/*
 * Shows a packaged HTML tutorial chosen by the TUT_EXTRA string in a full-screen WebView. The
 * matching zip is copied out of the assets into the tutorial directory and unpacked into a folder
 * of the same name. The page of that name is then loaded from the folder.
 */
package com.renlario.stickman.features.help;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.renlario.stickman.StickmanApp;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;

public class HtmlTutorial extends Activity {
	public static final String TUT_EXTRA = "tut_extra";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtils.basicWindowSetup(this);
		String tut = getIntent().getStringExtra(TUT_EXTRA);
		WebView wv = new WebView(this);
		wv.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
		setContentView(wv);
		
		try {
			// Example: tut "intro" copies help/intro.zip to TUTORIAL_DIR/intro.zip, unpacks it
			// into TUTORIAL_DIR/intro and loads intro/intro.html.
			File f = new File(StickmanApp.TUTORIAL_DIR, tut+".zip");
			
			IOUtils.copyFromAssets(getAssets(), "help/"+tut+".zip", f.getAbsolutePath());
			File f2 = new File(StickmanApp.TUTORIAL_DIR, tut);
			f2.mkdirs();

			ZipUtils.unpackAll(f.getAbsolutePath(), f2.getAbsolutePath());
			wv.loadUrl(Uri.fromFile(new File(f2, tut+".html")).toString());
		} catch (Exception e) {
			// A failure in copying, unpacking or loading is only printed, and the WebView stays
			// empty.
			e.printStackTrace();
		}
	}
}
