/*
 * Runs phone-number login by SMS code. A code is requested through SMSSDK, and only when SMSSDK
 * accepts the submitted code does a background request fetch the user by phone number. A found
 * user is saved through AdConfig, a com.zenvonix.userloginchanged broadcast announces the change,
 * and the screen finishes; otherwise an error dialog shows and the login button works again.
 * SMSSDK handlers are global state: submitCode clears all of them before adding its own, and
 * onDestroy clears them. While the soft keyboard is up the logo is collapsed and faded, then
 * restored, with the logo's tag and two size fields as shared state.
 */
package com.zenvonix.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.google.gson.JsonObject;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.SoftKeyboardHelper;
import com.zenvonix.util.StorageUtil;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.json.UserGson;
import com.zenvonix.widget.ThrottleClickListener;

public class LoginInnerActivity extends BaseSuperActivity {
    /**
     * Set to this activity in onCreate and used only for the dialog button color in login.
     */
    private Context context;

    private Toolbar toolbar;
    private ActionBar actionBar;

    private EditText phoneEditText;
    private EditText codeEditText;
    private Button loginButton;
    private TextView getCodeText;
    /**
     * Built once in onCreate and reused for each code request; during its ticks the get-code text
     * cannot be clicked.
     */
    private CodeTimer countDownTimer;

    private ImageView logoImage;
    /**
     * Logo size saved at keyboard show and read back at keyboard hide, because the collapsed view
     * itself measures 0; both stay 0 before the first show.
     */
    private int logoHeight;
    private int logoWidth;
    private LinearLayout phoneLayout;
    private LinearLayout smsCodeLayout;
    private LinearLayout toolbarLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_login_inner);

        // 60 seconds in total with a 1-second tick, which sets the pace of the countdown text.
        countDownTimer = new CodeTimer(60000, 1000);
        toolbarLayout = (LinearLayout) findViewById(R.id.toolbar_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        logoImage = (ImageView) findViewById(R.id.iv_login_logo);
        phoneLayout = (LinearLayout) findViewById(R.id.ll_register_phone);
        smsCodeLayout = (LinearLayout) findViewById(R.id.ll_register_sms_code);

        //手机号输入框
        phoneEditText = (EditText) findViewById(R.id.mobile_login);
        // Only focus gain matters: it marks this field's row activated and clears the code row, so
        // the row styling tracks the last focused field.
        phoneEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    phoneLayout.setActivated(true);
                    smsCodeLayout.setActivated(false);
                }
            }
        });

        //验证码输入框
        codeEditText = (EditText) findViewById(R.id.yzcode_login);
        // Focusing the code field activates its row and clears the phone row.
        codeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    phoneLayout.setActivated(false);
                    smsCodeLayout.setActivated(true);
                }
            }
        });

        getCodeText = (TextView) findViewById(R.id.getYzcode_btn);
        loginButton = (Button) findViewById(R.id.ok_login);

        //获取验证码
        getCodeText.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Without a network, only a toast is shown; no timer starts and no request is
                // made.
                if (NetworkUtil.isNetworkAvailable(LoginInnerActivity.this)) {
                    // The raw text must be non-empty and the trimmed text a valid phone.
                    if (!StringUtil.isEmpty(phoneEditText.getText().toString()) && StorageUtil.isValidPhone(StringUtil.trim(phoneEditText.getText().toString()))) {
                        // The timer starts regardless of whether SMSSDK succeeds, since sendCode
                        // ignores the outcome.
                        countDownTimer.start();
                        sendCode("86", StringUtil.trim(phoneEditText.getText().toString()));
                    } else {
                        ToastUtil.show("请输入正确的手机号");
                    }
                } else {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                }
            }
        });

        //立即登录
        loginButton.setOnClickListener(new ThrottleClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (NetworkUtil.isNetworkAvailable(LoginInnerActivity.this)) {
                    // Needs a valid phone and a non-empty code; the code itself is checked by
                    // SMSSDK.
                    if ((!StringUtil.isEmpty(phoneEditText.getText().toString()) && StorageUtil.isValidPhone(StringUtil.trim(phoneEditText.getText().toString()))) && (!StringUtil.isEmpty(codeEditText.getText().toString()))) {
                        // The button stays disabled until an SDK rejection or a login error
                        // re-enables it; a successful login closes the screen instead.
                        loginButton.setText("登录中..");
                        loginButton.setClickable(false);
                        submitCode("86", StringUtil.trim(phoneEditText.getText().toString()), StringUtil.trim(codeEditText.getText().toString()));
                    } else {
                        ToastUtil.show("请输入正确的手机号和验证码");
                    }
                } else {
                    ToastUtil.show("无网络，请检查您的手机能否上网");
                }
            }
        });

        // Keyboard visibility is detected from the toolbar layout and drives the logo animation.
        SoftKeyboardHelper helper = new SoftKeyboardHelper(toolbarLayout);
        helper.setOnKeyboardChangeListener(new SoftKeyboardHelper.OnKeyboardChangeListener() {
            @Override
            public void onKeyboardShow(int keyboardHeight) {
                // The tag marks the collapsed state: null means full size, and it is set before
                // animating so repeated show callbacks do nothing.
                if (logoImage.getTag() == null) {
                    // With a logo 160 px wide, a value of 0.5 gives width (int)(160*0.5) = 80; at
                    // 0 the logo is gone and fully transparent.
                    final int height = logoImage.getHeight();
                    final int width = logoImage.getWidth();
                    logoHeight = height;
                    logoWidth = width;
                    logoImage.setTag(true);
                    // Shrinks over 400 ms with deceleration, scaling size and alpha together.
                    ValueAnimator va = ValueAnimator.ofFloat(1, 0);
                    int mDuration = 400;
                    va.setDuration(mDuration).setInterpolator(new DecelerateInterpolator());
                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        float currentValue;

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            currentValue = (float) animation.getAnimatedValue();

                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) logoImage.getLayoutParams();
                            layoutParams.height = (int) (height * currentValue);
                            layoutParams.width = (int) (width * currentValue);
                            // requestLayout makes the changed layout params take effect.
                            logoImage.requestLayout();
                            logoImage.setAlpha(currentValue);

                        }
                    });

                    if (va.isRunning()) {
                        va.cancel();
                    }
                    va.start();
                }
            }

            @Override
            public void onKeyboardHide() {
                // Runs only after a collapse and grows the logo back to the saved size, not the
                // current zero size.
                if (logoImage.getTag() != null) {
                    final int height = logoHeight;
                    final int width = logoWidth;
                    logoImage.setTag(null);
                    ValueAnimator va = ValueAnimator.ofFloat(0, 1);
                    int mDuration = 400;
                    va.setDuration(mDuration).setInterpolator(new DecelerateInterpolator());
                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        float currentValue;

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            currentValue = (float) animation.getAnimatedValue();
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) logoImage.getLayoutParams();
                            layoutParams.height = (int) (height * currentValue);
                            layoutParams.width = (int) (width * currentValue);
                            logoImage.requestLayout();
                            logoImage.setAlpha(currentValue);
                        }
                    });
                    if (va.isRunning()) {
                        va.cancel();
                    }
                    va.start();
                }
            }
        });
        initToolbar();
    }

    /**
     * Sets the toolbar as action bar with a custom up arrow and no title text; tapping the
     * navigation icon runs onBackPressed.
     */
    private void initToolbar() {
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    //发送验证码
    public void sendCode(String country, String phone) {
        // This handler ignores every event; handlers registered here accumulate until the next
        // submitCode, a rejected submit or onDestroy clears them.
        EventHandler eventHandler = new EventHandler() {
            public void afterEvent(int event, int result, Object data) {
            }
        };
        SMSSDK.registerEventHandler(eventHandler);
        SMSSDK.getVerificationCode(country, phone);
    }

    //提交验证码,并登录
    public void submitCode(String country, final String phone, String code) {
        // Acts only on submit results: success starts the server login for the captured phone, and
        // failure resets the button.
        EventHandler eventHandler = new EventHandler() {
            public void afterEvent(int event, int result, Object data) {
                // Every handler hears the result of every request, the code requests too.
                if (event != SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    return;
                }
                if (result == SMSSDK.RESULT_COMPLETE) {
                    login(phone);
                } else {
                    // Posted to the main looper because it updates views, whichever thread
                    // delivers afterEvent.
                    Handler handlers = new Handler(Looper.getMainLooper());
                    handlers.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show("手机号或验证码不正确");
                            // Removes all handlers after a rejection, so the next submit starts
                            // fresh.
                            SMSSDK.unregisterAllEventHandler();
                            loginButton.setText("立即登录");
                            loginButton.setClickable(true);
                        }
                    });
                }

            }
        };
        // The handler of an earlier submit would log in once more on this one's result.
        SMSSDK.unregisterAllEventHandler();
        SMSSDK.registerEventHandler(eventHandler);
        SMSSDK.submitVerificationCode(country, phone, code);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ensures no SMSSDK handler can call into this activity after destruction.
        SMSSDK.unregisterAllEventHandler();
    }


    //短信倒计时
    class CodeTimer extends CountDownTimer {

        public CodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Re-disables the text on each tick; integer division means 5999 ms left shows 5.
            getCodeText.setClickable(false);
            getCodeText.setText("已发送" + millisUntilFinished / 1000 + "″");
        }

        @Override
        public void onFinish() {
            // Once the minute ends, the prompt returns and the text is clickable again.
            getCodeText.setText("获取验证码");
            getCodeText.setClickable(true);
        }
    }

    //登录
    private void login(final String mobile) {
        // Requests the user off the UI thread; onPostExecute then runs on the UI thread with the
        // parsed user, or null when no JSON came back.
        new AsyncTask<Void, Void, UserGson>() {
            @Override
            protected UserGson doInBackground(Void... params) {
                // The login URL is built from the phone alone, after SMSSDK has verified the code.
                JsonObject jsonObject = ApiClient.getJson(ApiUrls.loginUrl(mobile));
                if (jsonObject != null) {
                    return MainApplication.getGson().fromJson(jsonObject, UserGson.class);
                } else {
                    return null;
                }
            }


            @Override
            protected void onPostExecute(UserGson user) {
                super.onPostExecute(user);
                if (user != null) {
                    //缓存数据,设定登录状态
                    AdConfig.init(MainApplication.appContext);

                    // Strings are trimmed, and the scores are stored as text, so an addscore of 5
                    // is saved as "5".
                    AdConfig.saveUserInfo(true, StringUtil.trim(user.getMobile()), StringUtil.trim(user.getHeadimg()), StringUtil.trim(user.getNickname())
                            , StringUtil.trim(user.getQianming()), user.getAddscore() + "", user.getAllscore() + "");

                    // Sent by action name only, so any receiver registered for this action can
                    // refresh its login state; no new activity is started here.
                    Intent intent = new Intent("com.zenvonix.userloginchanged");
                    LoginInnerActivity.this.sendBroadcast(intent);
                    finish();

                    // Set after finish so this transition applies to the screen's exit.
                    overridePendingTransition(R.anim.slide_no_anim, R.anim.slide_out_right);

                } else {
                    // The user may have left the screen while the request ran.
                    if (isFinishing()) return;
                    AlertDialog alertDialog = new AlertDialog.Builder(LoginInnerActivity.this)
                            .setTitle("")
                            .setMessage("登录出错，请稍后重试.")
                            .setCancelable(true)
                            .setPositiveButton(getString(R.string.close)
                                    , new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                    //调整按钮大小
                    Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    btnPositive.setTextSize(18);
                    btnPositive.setTextColor(ContextCompat.getColor(context, R.color.dialogSureBg));
                    // Restores the login button so the user can retry.
                    loginButton.setText("立即登录");
                    loginButton.setClickable(true);
                }
            }
        }.execute();
    }

}
