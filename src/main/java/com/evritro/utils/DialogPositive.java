/*
 * A dialog that stores four share values given at construction and passes them to a listener when
 * one of its two layout rows is tapped. onCreate inflates the layout, finds both rows and
 * registers the dialog itself as their click handler. onClick then chooses the listener method by
 * the tapped row's id. The listener can be set before or after the dialog is shown.
 */
package com.evritro.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.evritro.R;

/**
 * 兩個按钮需要點击事件的提示框
 */
public class DialogPositive extends Dialog implements View.OnClickListener {

	private LinearLayout llWechat, llWechathoments;
	private PositiveBtnOnClickLisener positiveBtnOnClickLisener = null;
	private String title, imgUrl, content, url;

	public DialogPositive(Context context, String title, String imgUrl, String content, String url) {
		super(context, R.style.DialogProgress);

		this.title = title;
		this.imgUrl = imgUrl;
		this.content = content;
		this.url = url;
	}

	/**
	 * 设置点击监听
	 * 
	 * @param positiveBtnOnClickLisener
	 */
	public void setPositiveBtnOnClickLisener(
			PositiveBtnOnClickLisener positiveBtnOnClickLisener) {
		this.positiveBtnOnClickLisener = positiveBtnOnClickLisener;
	}

	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dialog_postitve);// 设置对话框的内容
		super.onCreate(savedInstanceState);
		// Runs after setContentView so findViewById can find both rows, and initListener relies on
		// them being non-null.
		initView();
		initListener();
	}

	private void initView() {
		llWechat = findViewById(R.id.dialog_ll_wechat);
		llWechathoments = findViewById(R.id.dialog_ll_wechathoments);
	}

	/**
	 * 监听按钮点击
	 */
	private void initListener() {
		llWechat.setOnClickListener(this);
		llWechathoments.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 分享微信
		case R.id.dialog_ll_wechat:
			// Without a listener the tap is ignored, and the dialog stays open because nothing
			// here dismisses it.
			if (positiveBtnOnClickLisener != null)
				positiveBtnOnClickLisener.WechatClick(title, imgUrl, content, url);
			break;
		// 分享微信朋友圈
		case R.id.dialog_ll_wechathoments:
			if (positiveBtnOnClickLisener != null)
				positiveBtnOnClickLisener.WechathomentsClick(title, imgUrl,
						content, url);
			break;
		}
	}

	/**
	 * 正面按钮点击接口
	 */
	public interface PositiveBtnOnClickLisener {
		public void WechatClick(String title, String imgUrl, String content, String url);

		public void WechathomentsClick(String title, String imgUrl, String content, String url);
	}

}
