/*
 * Shows a modal dialog with a title and a WebView that starts loading the given URL, closed by its
 * single button. The views are inflated anew on each showDialog call, and the dialog is kept in a
 * field so the button handler can dismiss it.
 */
package com.torvarex.genredohouse.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvarex.genredohouse.R;

/**
 * 弹出网页对话框
 */
public class WebviewDialogUtil {

	 Button okBtn;
	private TextView titleText;
	private WebView webview;
	private String url;
	 
	private Activity parent;
	
	private String titleStr;
	
	private AlertDialog ad;
	
	public WebviewDialogUtil(Activity act,String title_str, String url){
		this.parent = act;
		this.titleStr = title_str;
		this.url = url;

	}
	 
	public AlertDialog showDialog(){
		LinearLayout layout = (LinearLayout) parent.getLayoutInflater().inflate(R.layout.component_pop_web, null);
		titleText=(TextView)layout.findViewById(R.id.comp_web_title);
		webview=(WebView)layout.findViewById(R.id.comp_web_view);
		okBtn=(Button)layout.findViewById(R.id.comp_web_ok);
		
		titleText.setText(titleStr);
		webview.loadUrl(url);
		
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ad.dismiss();
			}
		});
		ad = new AlertDialog.Builder(parent).create();
		ad.show();
		// Set after show() so this layout replaces the default content AlertDialog installs when
		// first shown, and the window flags below then let the page's views take focus and
		// keyboard input.
		ad.setContentView(layout);
		
		ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);  
		return ad;
	}
	
}
