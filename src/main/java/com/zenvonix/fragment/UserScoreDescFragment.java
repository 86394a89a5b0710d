/*
 * Shows a dialog at the bottom of the screen that explains a score total and its two parts.
 * newInstance stores the three score strings in the argument bundle. onCreateView reads them back
 * under the same keys, sets the title, builds an HTML description with each value inserted, and
 * makes the cancel view dismiss the dialog. onCreate picks a frameless style, and onStart widens
 * the shown window and lets outside touches cancel it.
 */
package com.zenvonix.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvonix.R;
import com.zenvonix.widget.ThrottleClickListener;

/**
 * 积分说明
 * 
 */
public class UserScoreDescFragment extends AttachDialogFragment {
	private String allScore; // 积分总分
	private String autoScore;// 自动积分
	private String addScore; // 附加积分
	private TextView titleView;
	private TextView descView;
	private TextView cancelView;// 取消
	
	/**
	 * The values go through the argument Bundle rather than plain fields, so they are still there
	 * when the system recreates the fragment.
	 */
	public static UserScoreDescFragment newInstance(String allScore,String autoScore,String addScore) {
		UserScoreDescFragment f = new UserScoreDescFragment();
		Bundle args = new Bundle();
		args.putString("allscore", allScore);
		args.putString("autoscore", autoScore);
		args.putString("addscore", addScore);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
	    final android.view.WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
	    // Places the dialog at the bottom and centers it horizontally; the width is applied later,
	    // in onStart.
	    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setAttributes(params);
		// Without arguments the three fields stay null, and string concatenation then puts the
		// literal text "null" into the description.
		if (getArguments() != null) {
			allScore = getArguments().getString("allscore");
			autoScore= getArguments().getString("autoscore");
			addScore = getArguments().getString("addscore");
		}
		
		View v = inflater.inflate(R.layout.userscore_desc_fragment, container);
		titleView = (TextView) v.findViewById(R.id.pop_title);
		titleView.setText("积分说明");
		
		descView = (TextView)v.findViewById(R.id.desc);
		// Lets the TextView scroll its own text when it is taller than the view; scrollTo(0, 0)
		// starts it at the top.
		descView.setMovementMethod(ScrollingMovementMethod.getInstance());
		descView.scrollTo(0, 0);
		descView.setGravity(Gravity.LEFT);
		// Each value is placed into the markup as-is. Html.fromHtml turns each p into a paragraph
		// and each font color into a colored span.
		String text1 = "<p><b>宝贝积分：</b><font color=red>"+allScore+"</font></p>";
		String text2 = "<p>总积分<font color=red>"+allScore+"</font> ";
		text2+= "= 贡献积分<font color=red>"+autoScore+"</font> ";
		text2+= "+ 附加积分<font color=red>"+addScore+"</font></p>";
		String text3 = "<p><b>贡献积分：</b><font color=red>"+autoScore+"</font></p>";
		String text4 = "<p>贡献积分 -> 是系统根据您的登录次数、最近30天登录天数、播放时长、播放个数进行加权计算得出的，这四个因子越大则得分越多</p>";
		String text5 = "<p><b>附加积分：</b><font color=red>"+addScore+"</font></p>";
		String text6= "附加积分 -> 通过分享、评论赚积分：分享APP +5积分；好评APP、分享故事或专辑、留言评论 +2积分";

		
		// Joined in order: total, the formula, then each part with its explanation. With 12, 10
		// and 2 the formula line reads 总积分12 = 贡献积分10 + 附加积分2; the sum is not computed or checked.
		descView.setText(Html.fromHtml(text1+text2+text3+text4+text5+text6));
		
		cancelView = (TextView)v.findViewById(R.id.cancel);
		cancelView.setOnClickListener(new ThrottleClickListener() {
			@Override
			public void onThrottledClick(View v) {
				dismiss();
			}
		});
		
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_FRAME drops the standard dialog frame, leaving the look to the given theme.
		setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Set here, after the dialog is shown, so the window spans the full width while its height
		// follows the content.
		getDialog().getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);// 设置对话框的大小
		getDialog().setCanceledOnTouchOutside(true);
		
	}
}
