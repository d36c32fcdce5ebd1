/*
 * A centered progress dialog with the DialogProgress theme that closes when touched outside.
 */
package com.evritro.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.evritro.R;

//进度提示框
public class DialogProgress extends Dialog {
	public DialogProgress(Context context) {
		super(context, R.style.DialogProgress);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置对话框的内容
		setContentView(R.layout.dialog_progress);
		Window windowDia = getWindow();
		// Reads the window's current attributes, changes only gravity and writes them back.
		WindowManager.LayoutParams lp = windowDia.getAttributes();
		lp.gravity = Gravity.CENTER;
		windowDia.setAttributes(lp);
		setCanceledOnTouchOutside(true);
	}

	/**
	 * Empty override, so focus changes are ignored and the base Dialog handling is not called.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

	}
}
