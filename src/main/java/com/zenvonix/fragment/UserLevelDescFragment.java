/*
 * Shows a scrollable bottom dialog that lists each user level with its icon and points range,
 * built as HTML text. onCreateView walks point values from 399 upward through StringUtil's level
 * data, writes one paragraph per level title, and then adds a fixed row for 20000 and above.
 * LevelImageGetter supplies the icons when Html.fromHtml meets image tags. onStart sizes the
 * dialog to a fraction of the screen height.
 */
package com.zenvonix.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenvonix.R;
import com.zenvonix.util.StringUtil;
import com.zenvonix.widget.ThrottleClickListener;

public class UserLevelDescFragment extends AttachDialogFragment {
    private TextView titleView;
    private TextView descView;
    private TextView cancelButton;
    private String levelName;
    /**
     * The fraction of screen height given to the dialog. Example: a 1920 px screen gives
     * (int)(1920 × 0.58) = 1113 px.
     */
    private double heightRatio = 0.58;

    public static UserLevelDescFragment newInstance(String levelname) {
        UserLevelDescFragment fragment = new UserLevelDescFragment();
        Bundle args = new Bundle();
        args.putString("level", levelname);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(params);

        if (getArguments() != null) {
            levelName = getArguments().getString("level");
        }
        View view = inflater.inflate(R.layout.userlevel_desc_fragment, container);
        titleView = (TextView) view.findViewById(R.id.pop_title);
        titleView.setText("等级说明");

        descView = (TextView) view.findViewById(R.id.desc);
        // The movement method lets the text scroll inside the fixed-height dialog, and scrollTo(0,
        // 0) starts it at the top.
        descView.setMovementMethod(ScrollingMovementMethod.getInstance());
        descView.scrollTo(0, 0);
        descView.setGravity(Gravity.LEFT);
        StringBuilder levelcontent = new StringBuilder("");
        String[] levellist;
        int start = 0;
        String curtitle = "";
        levelcontent.append("<p>&nbsp;&nbsp;等级" + StringUtil.iconHtml(0) + "积分范围</p>");
        // levellist is read as [0] icon index, [1] title, [2] step to the next point value and [3]
        // the number shown after LV. A row is written only when the title differs from the
        // previous one, with range start~point, and start then moves to point + 1. Example: the
        // first pass writes 0~399 and sets start to 400. The step from [2] must be positive, or
        // the loop never reaches 20000.
        for (float point = 399; point < 20000; ) {
            levellist = StringUtil.getLevelInfo(StringUtil.getLevel(point));
            if (curtitle.equals("") || !curtitle.equals(levellist[1])) {
                levelcontent.append("<p><font size=12>LV" + levellist[3] + "</font>&nbsp;&nbsp;" + levellist[1] + StringUtil.iconHtml(StringUtil.toInt(levellist[0])) + start + "~" + (int) point + " 积分" + "</p>");
                start = (int) point + 1;
            }
            point = point + StringUtil.toInt(levellist[2]);
            curtitle = levellist[1];
        }

        // Levels at 20000 and above get a fixed icon 4 and an open-ended range instead of a
        // computed one.
        levellist = StringUtil.getLevelInfo(StringUtil.getLevel(20000.0F));
        levelcontent.append("<p><font size=12>LV" + levellist[3] + "</font>&nbsp;&nbsp;" + levellist[1] + StringUtil.iconHtml(4) + ">= 20000 积分</p>");
        // Html.fromHtml calls LevelImageGetter for each image in the markup; no tag handler is
        // passed.
        descView.setText(Html.fromHtml(levelcontent.toString(), new LevelImageGetter(), null));
        cancelButton = (TextView) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View arg0) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
    }

    @Override
    public void onStart() {
        super.onStart();

        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        int dialogHeight = (int) (screenHeight * heightRatio);

        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, dialogHeight);
        getDialog().setCanceledOnTouchOutside(true);
    }

    private final class LevelImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            // The image source is read as a drawable resource id. setBounds gives the drawable its
            // natural size, because a drawable with zero bounds draws nothing.
            int resid = StringUtil.toInt(source);
            Drawable drawable = getResources().getDrawable(resid);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            return drawable;
        }
    }
}
