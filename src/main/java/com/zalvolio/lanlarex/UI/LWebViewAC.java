/*
 * Shows text passed in by the caller. onCreate reads "url", "title" and "content" from the intent,
 * sets the title label and renders the content as HTML in a WebView. The back button finishes the
 * screen.
 */
package com.zalvolio.lanlarex.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import c.c.b.e_2;

import com.zalvolio.lanlarex.R;

public class LWebViewAC extends e_2 {

    private String url = "";
    private String pageTitle = "";
    private String content = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_l_web_view_a_c);

        Intent i = this.getIntent();
        this.url = i.getStringExtra("url");
        this.pageTitle = i.getStringExtra("title");
        this.content = i.getStringExtra("content");

        TextView pageTitleLabel = findViewById(R.id.lbTitle);
        pageTitleLabel.setText(this.pageTitle);

        WebView webView = findViewById(R.id.webView);

        // Content is loaded as HTML in UTF-8, so plain text such as the assets sent by LSettingAC
        // follows HTML rules: runs of whitespace and line breaks collapse.
        webView.loadData(this.content,  "text/html",  "UTF-8");

        ImageButton btnBack = findViewById(R.id.st_btnBackList);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                LWebViewAC.this.finish();
            }
        });

    }
}
