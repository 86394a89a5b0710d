/*
 * Shows a title and a block of HTML text in a dialog pinned to the bottom of the screen, with a
 * close row and an empty-state view used when there is no text. newInstance stores the title and
 * content as arguments. onCreateView reads them, fills the views and decides whether the content
 * or the empty view is visible. onStart then makes the window full width and a fixed share of the
 * screen height.
 */
package com.zenvonix.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvonix.R;
import com.zenvonix.util.StringUtil;
import com.zenvonix.widget.ThrottleClickListener;

public class StoryContentFragment extends AttachDialogFragment {
	private TextView titleView;
	private TextView contentView;
	private LinearLayout closeLayout;
	private RelativeLayout emptyLayout;
	private String title;
	private String content;
	/**
	 * Fraction of the screen height that onStart gives the window.
	 */
	private double heightRatio = 0.6;

	public static StoryContentFragment newInstance(String title, String content) {
		StoryContentFragment fragment = new StoryContentFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("content", content);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams wlp = getDialog().getWindow()
				.getAttributes();
		wlp.gravity = Gravity.BOTTOM | Gravity.CENTER;
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setAttributes(wlp);
		// Without arguments both title and content stay null.
		if (getArguments() != null) {
			title = getArguments().getString("title");
			content = getArguments().getString("content");
		}
		View view = inflater.inflate(R.layout.story_content_fragment,
				container);
		titleView = (TextView) view.findViewById(R.id.title);
		titleView.setText(title);
		emptyLayout = (RelativeLayout) view.findViewById(R.id.empty);
		contentView = (TextView) view.findViewById(R.id.content);
		// ScrollingMovementMethod lets the TextView scroll long text by itself, and scrollTo(0, 0)
		// starts it at the top.
		contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
		contentView.scrollTo(0, 0);
		contentView.setGravity(Gravity.LEFT);
		// Exactly one of the content text and the empty layout is visible after this branch.
		if (StringUtil.isNotEmpty(content)) {
			emptyLayout.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
			contentView.setText(Html.fromHtml(content));
		} else {
			emptyLayout.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
		}
		closeLayout = (LinearLayout) view.findViewById(R.id.closed_layout);

		closeLayout.setOnClickListener(new ThrottleClickListener() {
			@Override
			public void onThrottledClick(View view) {
				dismiss();
			}
		});
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// For example, a screen 1920 px tall gives 1920 * 0.6 = 1152 px; the cast drops any
		// fractional pixel.
		int height = (int) (activity.getResources().getDisplayMetrics().heightPixels * heightRatio);
		getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, height);
		getDialog().setCanceledOnTouchOutside(true); // 设置是否触摸阴影消失
	}
}
