/*
 * Reads two string extras once in onCreate and wires them into the layout: one becomes both the
 * visible label and the page the WebView loads, the other becomes the caption of the confirming
 * button.
 */
package ru.belrarix.rel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

/**
 * Opens urlDecoded inside the app. close2 shows messageFor and returns RESULT_OK to
 * AliExpressLinker; close and Back return no result.
 */
public class InternalBrowserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.internal_browser);

        String urlDecoded = getIntent().getStringExtra("urlDecoded");
        ((TextView) findViewById(R.id.urlView)).setText(urlDecoded);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links the page follows inside this WebView instead of
        // handing them to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(urlDecoded);

        Button close2 = findViewById(R.id.close2);
        close2.setText(getIntent().getStringExtra("messageFor"));
        close2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty Intent goes with RESULT_OK, so the caller receives a non-null result
                // intent carrying no data.
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the default RESULT_CANCELED, which the caller
                // sees as a dismissal.
                finish();
            }
        });
    }
}
