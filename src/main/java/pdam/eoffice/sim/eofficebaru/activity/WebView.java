/*
 * Reads two intent extras when created, uses one as the optional title and loads the other in the
 * layout's web view; nothing is kept after the activity ends.
 */
package pdam.eoffice.sim.eofficebaru.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebViewClient;

import pdam.eoffice.sim.eofficebaru.R;

/**
 * Shows the letter's `link` inside the app (opened by DetailSurat and DetailSuratNew). The title
 * is the letter's `jenis` when given.
 */
public class WebView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        String jenis = getIntent().getStringExtra("jenis");
        if (jenis != null) {
            setTitle(jenis);
        }

        // This class shares the platform widget's name, so the widget type has to be written fully
        // qualified.
        android.webkit.WebView webView = (android.webkit.WebView) findViewById(R.id.webView);
        // Links opened from the page stay in this view instead of going to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("link"));
    }
}
