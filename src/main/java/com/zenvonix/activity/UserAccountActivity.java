/*
 * Account screen that shows the user ID and the WeChat and QQ bindings, and offers logout and
 * account deletion. onCreate wires the views, registers a receiver for WeChat bind results and
 * calls loadUserInfo, which fills the three bound flags and names from the server. QQ binding runs
 * loginQq, then onActivityResult, then QqLoginListener, then fetchQqUserInfo, then the main-looper
 * handler, then bindQq. WeChat binding only sends an auth request, and its outcome arrives later
 * as a broadcast handled by handleWeixinBindResult. Logout and deletion both clear the login state
 * and broadcast a login-changed intent before finishing.
 */
package com.zenvonix.activity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.os.Build;
import android.support.v4.view.MenuItemCompat;

import com.google.gson.JsonObject;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.json.UserGson;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.provider.FavoriteProvider;
import com.zenvonix.provider.MainPlayJumpActionProvider;
import com.zenvonix.provider.UserRecordHelper;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.BaseAsyncTask;
import com.zenvonix.util.AdConfig;
import com.zenvonix.widget.ThrottleClickListener;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.DefaultUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccountActivity extends BaseActivity {

	private Toolbar toolbar;
	private ActionBar actionBar;
	private Context context;
	
	private LinearLayout userIdLayout, weixinLayout, qqLayout, exitLayout, destroyLayout;
	private TextView userIdText, weixinText, qqText;
	/**
	 * All three flags stay false until loadUserInfo gets a valid user, and the exit button picks
	 * its dialog from them. If that load fails, the plain logout dialog is shown.
	 */
	private boolean mobileBound, weixinBound, qqBound;
	
	/**
	 * Assigned in onCreateOptionsMenu from the inflated menu.
	 */
	public MainPlayJumpActionProvider actionProvider;
	
	/**
	 * Replaced on each login attempt. onActivityResult hands this same instance to
	 * Tencent.handleResultData, so the reply reaches the listener that started the login.
	 */
	private QqLoginListener qqListener;
	
	/**
	 * Reacts to one action only and passes the "result" and "wxname" extras on.
	 * handleWeixinBindResult calls equals on the result, so the sender is expected to include that
	 * extra.
	 */
	private BroadcastReceiver weixinBindReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.zenvonix.userweixinbangding")) {
				
				handleWeixinBindResult(intent.getStringExtra("result"), intent.getStringExtra("wxname"));
				
			}
		}
	};

	/**
	 * On a non-empty login reply, it stores the openid and token on the shared
	 * MainApplication.tencent and then asks for the QQ profile. Cancel and error callbacks do
	 * nothing.
	 */
	private class QqLoginListener extends DefaultUiListener {

		@Override
		public void onComplete(Object response) {

			// A null reply and an empty JSON object both count as a failed login with the same
			// message.
			if (null == response) {
				Toast.makeText(UserAccountActivity.this, "登录失败,返回为空", Toast.LENGTH_SHORT).show();
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				Toast.makeText(UserAccountActivity.this, "登录失败,返回为空", Toast.LENGTH_SHORT).show();
				return;
			}

			parseLoginResult(jsonResponse);

		}
		
		/**
		 * If any of the three keys is missing, getString throws and the catch ends the flow with
		 * no binding and no message.
		 */
		protected void parseLoginResult(JSONObject json) {
			try {
				String openID = json.getString("openid");
				String accessToken = json.getString("access_token");
				String expires = json.getString("expires_in");
				
				// These must be set before fetchQqUserInfo, which builds its UserInfo from
				// getQQToken.
				MainApplication.tencent.setOpenId(openID);
				MainApplication.tencent.setAccessToken(accessToken, expires);
				
				fetchQqUserInfo();
			}
			catch(Exception e) {}
		}
		
		@Override
		public void onCancel() {

		}
		
		@Override
		public void onError(UiError e) {

		}
	};
	
	/**
	 * Receives what == 0 messages from fetchQqUserInfo. Only replies that contain a nickname lead
	 * to bindQq, so any other reply ends the binding quietly. Because the handler posts on the
	 * main looper, bindQq starts on the main thread whichever thread the SDK callback used.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0) {
				JSONObject obj = (JSONObject) msg.obj;
				if (obj.has("nickname")) {
					try {
						bindQq(MainApplication.tencent.getOpenId(), obj.getString("nickname"));

					} catch (JSONException e) {

						e.printStackTrace();

					}
				}
			}
		}
	};
	
	/**
	 * Same toolbar setup as the feedback screen, and it must also run after the toolbar field is
	 * assigned.
	 */
	private void setupToolbar() {
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        
        actionBar.setDisplayShowTitleEnabled(false);
        
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(""); 
   
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserAccountActivity.this.onBackPressed();
            }
        });
    }

	/**
	 * Requests the profile for the trimmed user ID in doInBackground and parses it with the shared
	 * Gson. onPostExecute then sets the bound flags and names.
	 */
	private void loadUserInfo() {
		new BaseAsyncTask<Void, Void, UserGson>() {

			@Override
			protected UserGson doInBackground(Void... params) {

				JsonObject result = ApiClient.getJson(ApiUrls.getUserInfoUrl(
						StringUtil.trim(AdConfig.getUserId())));
				// A failed request yields a null user, which onPostExecute ignores.
				if (result == null)
					return null;

				return MainApplication.getGson().fromJson(result,
						UserGson.class);
			}

			@Override
			protected void onPostExecute(UserGson user) {
				super.onPostExecute(user);
				// A missing user or a non-positive ID leaves the flags and texts untouched.
				if (user == null || user.getUserid() <= 0)
					return;

				// A binding counts as present only when its field is non-empty. For example, a
				// qqid of "" gives qqBound = false.
				mobileBound = StringUtil.isNotEmpty(user.getMobile());
				qqBound = StringUtil.isNotEmpty(user.getQqid());
				weixinBound = StringUtil.isNotEmpty(user.getOpenid());
				
				// Names are written only for bound accounts, so unbound rows keep their layout
				// text.
				if(weixinBound) {
					weixinText.setText(StringUtil.nullToEmpty(user.getWxname()));
				}
				
				if(qqBound) {
					qqText.setText(StringUtil.nullToEmpty(user.getQqname()));
				}
			}

		}.execute();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        context = this;
		setContentView(R.layout.activity_useraccount);
        
		toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar();
        
        userIdLayout = (LinearLayout) findViewById(R.id.ll_userid);
        userIdLayout.setOnClickListener(new ThrottleClickListener() {
			
			@Override
			public void onThrottledClick(View v) {
				// Copies the raw user ID, while server and database calls use the trimmed form.
				ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				clip.setPrimaryClip(ClipData.newPlainText(null, AdConfig.getUserId()));
				Toast.makeText(context, "用户ID已复制", Toast.LENGTH_SHORT).show();

			}
		});
        userIdText = (TextView) findViewById(R.id.tv_userid);
        userIdText.setText(AdConfig.getUserId());
        
        weixinLayout = (LinearLayout) findViewById(R.id.weixin_layout);
        weixinLayout.setOnClickListener(new ThrottleClickListener() {
			
			@Override
			public void onThrottledClick(View v) {
				requestWeixinAuth();
			}
		});
        weixinText = (TextView) findViewById(R.id.tv_weixin);
        
        qqLayout = (LinearLayout) findViewById(R.id.qq_layout);
        qqLayout.setOnClickListener(new ThrottleClickListener() {
			
			@Override
			public void onThrottledClick(View v) {
				loginQq();
			}
		});
        qqText = (TextView) findViewById(R.id.tv_qq);
        
        // Account deletion. It clears this user's local records and favorites of types 1 and 2,
        // then resets to logged out with an empty user ID.
        destroyLayout = (LinearLayout) findViewById(R.id.destory_layout);
        destroyLayout.setOnClickListener(new ThrottleClickListener() {
			
			@Override
			public void onThrottledClick(View v) {
				// Every dialog here reuses the alertdialog layout with tv_content, tv_sure and
				// tv_cancle. It is inflated without a parent because the AlertDialog supplies the
				// container.
				final View accountBanView = LayoutInflater.from(context).inflate(R.layout.alertdialog, null);
				final AlertDialog accountBanDialog = new AlertDialog.Builder(context).setView(accountBanView).create();
				accountBanDialog.show();
				
				((TextView) accountBanView.findViewById(R.id.tv_content)).setText("确定要注销账号吗？"
						+ "一旦注销，数据将被清空，务必谨慎操作！");
				
				TextView sure = (TextView) accountBanView.findViewById(R.id.tv_sure);
				sure.setOnClickListener(new ThrottleClickListener() {
					
					@Override
					public void onThrottledClick(View v) {
						
						//清空当前用户的本地数据
						UserRecordHelper.getInstance(MainApplication.appContext).deleteRecords(
								StringUtil.trim(AdConfig.getUserId()));
						FavoriteProvider.getInstance(MainApplication.appContext).deleteByUser(1,
								StringUtil.trim(AdConfig.getUserId()));
						FavoriteProvider.getInstance(MainApplication.appContext).deleteByUser(2, 
								StringUtil.trim(AdConfig.getUserId()));
						// This has to come after the deletions. They look up the account key from
						// the current user ID, and after setUserId("") they would target no
						// user.
						AdConfig.setLoggedIn(false);
						AdConfig.setUserId("");
						
						// setPackage limits delivery to receivers inside this app.
						Intent changeIntent = new Intent("com.zenvonix.userloginchanged");
		        		changeIntent.setPackage(getPackageName());
		        		sendBroadcast(changeIntent);
		        		
						// Dismissing before finish closes the dialog window before its activity
						// goes away.
						accountBanDialog.dismiss();
						finish();

					}
				});
				
				TextView cancel = (TextView) accountBanView.findViewById(R.id.tv_cancle);
				cancel.setOnClickListener(new ThrottleClickListener() {
					
					@Override
					public void onThrottledClick(View v) {
						accountBanDialog.dismiss();
					}
				});

			}
		});
        
        exitLayout = (LinearLayout) findViewById(R.id.exit_layout);
        exitLayout.setOnClickListener(new ThrottleClickListener() {
			
			@Override
			public void onThrottledClick(View v) {
				//仅绑定手机、未绑定微信和QQ的用户不能退出登录
				if(mobileBound && !qqBound && !weixinBound) {
					// This dialog is informational only: the cancel view is hidden and the confirm
					// view becomes a close button.
					final View unbindView = LayoutInflater.from(context).inflate(R.layout.alertdialog, null);
					final AlertDialog unbindDialog = new AlertDialog.Builder(context).setView(unbindView).create();
					unbindDialog.show();
					
					((TextView) unbindView.findViewById(R.id.tv_content)).setText("原手机登录用户请先绑定微信或QQ!");
					TextView sure = (TextView) unbindView.findViewById(R.id.tv_sure);
					sure.setText("关闭");
					sure.setOnClickListener(new ThrottleClickListener() {
						
						@Override
						public void onThrottledClick(View v) {
							unbindDialog.dismiss();
						}
					});
					
					TextView cancel = (TextView) unbindView.findViewById(R.id.tv_cancle);
					cancel.setVisibility(View.GONE);
					cancel.setOnClickListener(new ThrottleClickListener() {
						
						@Override
						public void onThrottledClick(View v) {
							unbindDialog.dismiss();
						}
					});
					
				}
				//退出登录
				else {
					// Logging out resets only the login state and user ID; unlike deletion, it
					// keeps local records and favorites.
					final View exitView = LayoutInflater.from(context).inflate(R.layout.alertdialog, null);
					final AlertDialog exitDialog = new AlertDialog.Builder(context).setView(exitView).create();
					exitDialog.show();
					
					((TextView) exitView.findViewById(R.id.tv_content)).setText("确定要退出登录吗?");
					TextView sure = (TextView) exitView.findViewById(R.id.tv_sure);
					//点击事件
					sure.setOnClickListener(new ThrottleClickListener() {
						
						@Override
						public void onThrottledClick(View v) {
							//清空用户信息
							AdConfig.setLoggedIn(false);
							AdConfig.setUserId("");
							
							Intent changeIntent = new Intent("com.zenvonix.userloginchanged");
			        		changeIntent.setPackage(getPackageName());
			        		sendBroadcast(changeIntent);
			        		
							exitDialog.dismiss();
							finish();
						}
					});
					
					TextView cancel = (TextView) exitView.findViewById(R.id.tv_cancle);
					cancel.setOnClickListener(new ThrottleClickListener() {
						
						@Override
						public void onThrottledClick(View v) {
							exitDialog.dismiss();
						}
					});
				}
			}
		});
        
        // The receiver registered here is unregistered in onDestroy. That pairing must stay intact
        // whenever either side changes.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvonix.userweixinbangding");
        // Not exported where the system offers it (API 33+), so only this app can deliver the bind result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(weixinBindReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(weixinBindReceiver, filter);
        
        // Runs last, so every text view and flag it writes is already set up when its result
        // arrives.
        loadUserInfo();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// QQ登录的请求码
		if(requestCode == 11101 && resultCode == RESULT_OK) {
			// Only RESULT_OK results reach the listener, so a cancelled QQ login produces no
			// callback.
			Tencent.handleResultData(data, qqListener);
		}
	}
    
	/**
	 * Every SDK call is guarded by a null check on the shared MainApplication.tencent, so nothing
	 * happens when it is absent. After the logout, the session check decides whether the login
	 * screen opens.
	 */
	private void loginQq() {
		qqListener = new QqLoginListener();
		if (MainApplication.tencent != null) {
			Tencent.setIsPermissionGranted(true);
		}

		if (MainApplication.tencent != null) {
			MainApplication.tencent.logout(this);
		}

		if (MainApplication.tencent != null && !MainApplication.tencent.isSessionValid()) {
			MainApplication.tencent.login(this, "all", qqListener);
		}
	}
    
    /**
     * Builds UserInfo from the token stored by parseLoginResult. It forwards the raw reply to the
     * handler as message 0, ignores cancel and error, and only prints construction exceptions.
     */
    private void fetchQqUserInfo() {
		try {
			UserInfo info = new UserInfo(this,
					MainApplication.tencent.getQQToken());
			info.getUserInfo(new DefaultUiListener() {

				@Override
				public void onCancel() {

				}

				@Override
				public void onComplete(Object o) {
					Message msg = new Message();
					msg.obj = o;
					msg.what = 0;
					handler.sendMessage(msg);
				}

				@Override
				public void onError(UiError e) {

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}	

	}
    
    /**
     * Posts the trimmed user ID, the QQ openid and the nickname. The reply "s" means bound and "e"
     * means the QQ account is already taken. Any other reply, including null, shows the general
     * error; the "s".equals form keeps a null reply from throwing.
     */
    private void bindQq(final String openId, final String nickName) {
    	new BaseAsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... params) {
				return ApiClient.post(ApiUrls.buildBindRequest(
						StringUtil.trim(AdConfig.getUserId()), 
						openId, nickName));
			}
			
			@Override
    		protected void onPostExecute(final String result) {
    			super.onPostExecute(result);
    			//绑定成功
    			if ("s".equals(result)) {
    				qqText.setText(nickName);
    				// Once this is set, the exit button no longer shows the dialog asking the user
    				// to bind first.
    				qqBound = true;
				}
    			//qq号已被绑定
    			else if ("e".equals(result)) {
    				// The "already bound" dialog keeps only tv_sure, relabeled as close. The
    				// general error dialog does the opposite and keeps only tv_cancle. Either way,
    				// the user sees one close button.
    				final View errorView = LayoutInflater.from(context).inflate(R.layout.alertdialog, null);
					final AlertDialog errorDialog = new AlertDialog.Builder(context).setView(errorView).create();
					errorDialog.show();							
					((TextView) errorView.findViewById(R.id.tv_content)).setText("绑定失败,此QQ已被注册或绑定.");
					
					TextView sure = (TextView) errorView.findViewById(R.id.tv_sure);
					sure.setText("关闭");
					sure.setOnClickListener(new ThrottleClickListener() {

						@Override
						public void onThrottledClick(View v) {
							errorDialog.dismiss();
						}
					});
					
					TextView cancel = (TextView) errorView.findViewById(R.id.tv_cancle);
					cancel.setVisibility(View.GONE);
					cancel.setOnClickListener(new ThrottleClickListener() {

						@Override
						public void onThrottledClick(View v) {
							errorDialog.dismiss();
						}
					});
				}
    			//qq绑定错误
    			else {
    				final View errorView = LayoutInflater.from(context).inflate(R.layout.alertdialog, null);
					final AlertDialog errorDialog = new AlertDialog.Builder(context).setView(errorView).create();
					errorDialog.show();							
					((TextView) errorView.findViewById(R.id.tv_content)).setText("绑定QQ出错，请稍后重试.");
					
					TextView sure = (TextView) errorView.findViewById(R.id.tv_sure);
					sure.setVisibility(View.GONE);
					sure.setOnClickListener(new ThrottleClickListener() {

						@Override
						public void onThrottledClick(View v) {
							errorDialog.dismiss();
						}
					});
					
					TextView cancel = (TextView) errorView.findViewById(R.id.tv_cancle);
					cancel.setText("关闭");
					cancel.setOnClickListener(new ThrottleClickListener() {

						@Override
						public void onThrottledClick(View v) {
							errorDialog.dismiss();
						}
					});
    			}

			};
			

    	}.execute();
	}

	/**
	 * Stops with a toast if the WeChat app is missing. Otherwise it only sends the auth request,
	 * and the bind result comes back later through the registered broadcast.
	 */
	private void requestWeixinAuth() {
		if(!MainApplication.wxApi.isWXAppInstalled()) {
			Toast.makeText(UserAccountActivity.this, "您还未安装微信客户端!",
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "gushi_wx_bangding";
		MainApplication.wxApi.sendReq(req);
	}
	
	/**
	 * Uses the same "s", "e" and other-value scheme as bindQq, and on success updates the WeChat
	 * row and flag.
	 */
	private void handleWeixinBindResult(final String result, final String wxname) {
		 //绑定成功
		if(result.equals("s")) {
			weixinText.setText(wxname);
			// Like qqBound, this lifts the exit button's requirement to bind first.
			weixinBound = true;
		}
		//微信号已被绑定
		else if(result.equals("e")){
			final View errorView = LayoutInflater.from(context).inflate(R.layout.alertdialog, null);
			final AlertDialog errorDialog = new AlertDialog.Builder(context).setView(errorView).create();
			errorDialog.show();							
			((TextView) errorView.findViewById(R.id.tv_content)).setText("绑定失败,此微信已被注册或绑定.");
			
			TextView sure = (TextView) errorView.findViewById(R.id.tv_sure);
			sure.setText("关闭");
			sure.setOnClickListener(new ThrottleClickListener() {

				@Override
				public void onThrottledClick(View v) {
					errorDialog.dismiss();
				}
			});
			TextView cancel = (TextView) errorView.findViewById(R.id.tv_cancle);
			cancel.setVisibility(View.GONE);
			cancel.setOnClickListener(new ThrottleClickListener() {

				@Override
				public void onThrottledClick(View v) {
					errorDialog.dismiss();
				}
			});
		}
		else {
			final View errorView = LayoutInflater.from(context).inflate(R.layout.alertdialog, null);
			final AlertDialog errorDialog = new AlertDialog.Builder(context).setView(errorView).create();
			errorDialog.show();							
			((TextView) errorView.findViewById(R.id.tv_content)).setText("绑定微信出错，请稍后重试.");
			
			TextView sure = (TextView) errorView.findViewById(R.id.tv_sure);
			sure.setVisibility(View.GONE);
			sure.setOnClickListener(new ThrottleClickListener() {

				@Override
				public void onThrottledClick(View v) {
					errorDialog.dismiss();
				}
			});
			
			TextView cancel = (TextView) errorView.findViewById(R.id.tv_cancle);
			cancel.setText("关闭");
			cancel.setOnClickListener(new ThrottleClickListener() {

				@Override
				public void onThrottledClick(View v) {
					errorDialog.dismiss();
				}
			});
		}
	}
    
	/**
	 * Inflates the playback menu and takes the action provider from its item, casting it to
	 * MainPlayJumpActionProvider. The provider gets this activity as context before it is passed
	 * to setPlaybackController.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_playjump, menu);
		
		MenuItem playAudioItem = menu.findItem(R.id.main_play_audio_jump);
		actionProvider = (MainPlayJumpActionProvider) MenuItemCompat.getActionProvider(playAudioItem);
		actionProvider.setContext(context);
		setPlaybackController(actionProvider);
		
		return true;
	}	
	
	@Override
	public void onDestroy() {
		// Unregisters the receiver registered in onCreate before the base teardown runs.
		unregisterReceiver(weixinBindReceiver);
		super.onDestroy();
	}

}
