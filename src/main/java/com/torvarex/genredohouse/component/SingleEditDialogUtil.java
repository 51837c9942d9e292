/*
 * Shows a modal dialog with a title, a notice line and an optional text field capped at a set
 * length, then reports the pressed button and the field's text to the delegate given at
 * construction. The constructor only stores settings. Each showDialog call inflates a fresh
 * layout, rebinds the view fields to it and replaces the stored dialog, which both button handlers
 * dismiss after notifying the delegate.
 */
package com.torvarex.genredohouse.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvarex.genredohouse.R;

/**
 * 弹出文本编辑框
 */
public class SingleEditDialogUtil {

	
	 EditText inputText;
	 Button okBtn;
	 Button cancelBtn;
	private TextView titleText;
	private TextView subTitleText;
	 
	private Activity parent;
	
	int maxLetter;
	
	private String titleStr;
	private String titleSub;
	
	private AlertDialog ad;
	
	private SingleEditDialogDelegate delegate;
	
	public SingleEditDialogUtil(Activity act,String title_str, String title_sub, int max,SingleEditDialogDelegate del){
		this.parent = act;
		this.titleStr = title_str;
		this.titleSub = title_sub;
		this.maxLetter = max;
		this.delegate = del;

	}
	 
	public AlertDialog showDialog(boolean needEdit){
		LinearLayout layout = (LinearLayout) parent.getLayoutInflater().inflate(R.layout.component_single_edit, null);
		titleText=(TextView)layout.findViewById(R.id.comp_single_edit_title);
		subTitleText=(TextView)layout.findViewById(R.id.comp_single_edit_notice);
		inputText=(EditText)layout.findViewById(R.id.comp_single_edit_text);
		okBtn=(Button)layout.findViewById(R.id.comp_single_edit_ok);
		cancelBtn=(Button)layout.findViewById(R.id.comp_single_edit_cancel);
		
		if(needEdit){
			inputText.setVisibility(View.VISIBLE);
		}else{
			inputText.setVisibility(View.GONE);
		}
		titleText.setText(titleStr);
		subTitleText.setText(titleSub);
		inputText.setHint("请在这里输入(最多"+ maxLetter +"字)");
		// LengthFilter truncates typed or pasted text at maxLetter characters, so with max 20 a
		// 25-character paste keeps only the first 20, and a max of 0 blocks all input.
		inputText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLetter)});
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// true marks the OK button; the text is passed even when the input is hidden.
				delegate.onClickBtn(true,inputText.getText().toString());
				ad.dismiss();
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// false marks cancel; the current text is still passed along.
				delegate.onClickBtn(false,inputText.getText().toString());
				ad.dismiss();
			}
		});
		ad = new AlertDialog.Builder(parent).create();
		ad.show();
		// The content is set after show() because AlertDialog installs its own default layout when
		// first shown, which would replace a view set earlier.
		ad.setContentView(layout);
		
		// Clearing these flags lets the inflated EditText take focus and open the soft keyboard,
		// which the next line asks to show.
		ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);  
		return ad;
	}
	
}
