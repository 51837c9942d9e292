/*
 * Shows a web page from the intent's url extra in a WebView, with the title bar text chosen from
 * the type extra and buttons to go back or reload. Both the back button and the system back key
 * leave with the same left-to-right slide.
 */
package com.torvarex.genredohouse.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.event.BaseEvent;

/**
 * 此类主要显示各类链接---关于我们，使用指南等等
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener{
    WebView webview;
    @Override
    protected void viewDidLoad(Bundle savedInstanceState) {
        setContentView(R.layout.activity_web);

        // 标题栏相关
        Button backBtn = (Button) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        Button refreshBtn = (Button) findViewById(R.id.fresh_btn);
        refreshBtn.setOnClickListener(this);

        // 在标题栏显示标题(根据不同网页修改标题)
        TextView title = (TextView) findViewById(R.id.web_title);
        // Known types mianze, us, help and help_detail pick string resources; a missing or unknown
        // type shows "详情".
        String type = getIntent().getStringExtra("type");
        if("mianze".equals(type)){
            title.setText(getResources().getString(R.string.sys3));
        }else if("us".equals(type)){
            title.setText(getResources().getString(R.string.sys4));
        } else if("help".equals(type)){
            title.setText(getResources().getString(R.string.sys5));
        } else if("help_detail".equals(type)){
            title.setText(getResources().getString(R.string.sys6));
        } else{
            title.setText("详情");
        }

        // web相关
        webview = (WebView) findViewById(R.id.webView);
        // The url extra goes straight to loadUrl with no check.
        String url = getIntent().getStringExtra("url");
        webview.loadUrl(url);

    }

    /**
     * No work is needed on finish and events are ignored.
     */
    @Override
    protected void viewDidFinish() {

    }

    @Override
    protected void handleEvent(BaseEvent event) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                // Same exit animation as onBackPressed, so both ways out look alike.
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                break;
            case R.id.fresh_btn:
                // Reload fetches the page the WebView currently shows, not the original url.
                webview.reload();
                break;
            default:
                break;
        }
    }

    /** 返回键时的动画效果设置 */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

}
