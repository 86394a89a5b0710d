/*
 * Shows a feedback form with a problem description and a contact field. The submit button checks
 * network availability first, then requires both fields to be non-empty. When both checks pass, it
 * shows a confirmation toast and closes the screen.
 */
package com.zenvonix.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.zenvonix.R;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.StringUtil;
import com.zenvonix.widget.ThrottleClickListener;

public class FeedBackActivity extends BaseActivity {
	private Context context;
	private EditText contentEdit, contactEdit;
	private Button submitButton;
	
    private Toolbar toolbar;
    private ActionBar actionBar;
	
	/**
	 * Must run after the toolbar field is assigned in onCreate, because it hands that toolbar to
	 * setSupportActionBar and then styles the resulting action bar.
	 */
	private void setupToolbar() {
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(""); 
        
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedBackActivity.this.onBackPressed();
            }
        });
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The click listener reads this field, so it is set before any listener is attached.
		context = this;
		setContentView(R.layout.activity_feedback);
		
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();
        
        contentEdit = (EditText) findViewById(R.id.et_content);
        contactEdit = (EditText) findViewById(R.id.et_contact);
        submitButton = (Button) findViewById(R.id.bt_submit);
        submitButton.setOnClickListener(new ThrottleClickListener() {
			
			@Override
			public void onThrottledClick(View v) {
				// The network check comes first, so an offline user sees the network message even
				// when both fields are empty.
				if(NetworkUtil.isNetworkAvailable(context)) {
					if(StringUtil.isEmpty(contentEdit.getText().toString()) || StringUtil.isEmpty(contactEdit.getText().toString())) {
						Toast.makeText(context, "问题描述和联系方式都必填", Toast.LENGTH_LONG).show();
						return;
					}
					
					Toast.makeText(context, "提交成功", Toast.LENGTH_SHORT).show();
					finish();

				} else {
					Toast.makeText(context, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
