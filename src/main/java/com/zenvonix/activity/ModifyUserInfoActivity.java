/*
 * Lets the current user, identified by AdConfig.getUserId(), view and edit their avatar, nickname
 * and signature, open their personal home page, and see one native express ad at the top. Shown
 * values are read from AdConfig. Each edit updates its label at once, calls the server off the
 * main thread and, on success, writes the value back into AdConfig. Avatar and nickname edits then
 * send a com.zenvonix.userinfochanged broadcast carrying both headimg and nickname. The avatar
 * follows a chain of activity results (gallery pick or camera capture, then the system crop
 * screen, then decode, save and multipart upload on a plain thread), sharing imageDir, captureUri
 * and cropUri across those steps.
 */
package com.zenvonix.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zenvonix.MainApplication;
import com.zenvonix.R;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.net.NetworkUtil;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.StorageUtil;
import com.zenvonix.util.StringUtil;
import com.zenvonix.util.ui.ToastUtil;
import com.zenvonix.provider.MainPlayJumpActionProvider;
import com.zenvonix.widget.ThrottleClickListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

/**
 * Every read or write of AdConfig in this class comes right after an AdConfig.init call with a
 * context, and new AdConfig accesses should keep that pairing.
 */
public class ModifyUserInfoActivity extends BaseActivity{
	
	//上下文
	private Context context;
	
	//工具条
	private Toolbar toolbar;
	/**
	 * Taken from the toolbar by initToolbar, so it is only non-null after setSupportActionBar has
	 * run.
	 */
	private ActionBar actionBar;
	
	//顶部广告布局
	private LinearLayout topAdLayout;
	/****广点通广告开始****/
	private NativeExpressAD nativeExpressAD;
	/**
	 * Holds the ad view currently placed in topAdLayout; it is destroyed when a newer ad replaces
	 * it and again in onDestroy.
	 */
	private NativeExpressADView adView;
	/****广点通广告结束****/
	
	//修改用户信息布局
	private LinearLayout headimgLayout;
	private LinearLayout nickLayout;
	private LinearLayout qianmingLayout;
	private LinearLayout phomeLayout;
	
	//用户头像，昵称，签名
	private SimpleDraweeView headimg;
	private TextView nicknameView;
	private TextView qianmingView;
	/**
	 * Shows AdConfig.getUserId(), the same value passed as "personalmobile" to the home page and
	 * used in every upload URL.
	 */
	private TextView mobileView;
	
	/****上传头像图片方法开始****/
	
	//拍照获取到的图片Uri
	protected Uri captureUri;
	//裁切图片后获得的图片Uri
	protected Uri cropUri;
	//从相册选择请求码标志
	protected static final int REQUEST_PICK_IMAGE = 0;
	//拍照请求码标志
	protected static final int REQUEST_CAPTURE_IMAGE = 1;
	//裁切图片请求码标志
	private static final int REQUEST_CROP_IMAGE = 2;
	//SD卡缓存路径
	private String imageDir;
	
	/****上传头像图片方法结束****/
	
	/****主界面切换到播放界面按钮开始*****/
	//播放跳转提供者
	public MainPlayJumpActionProvider playJumpProvider;
	/****主界面切换到播放界面按钮结束*****/
	
	//重写onCreate方法
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both views are looked up before initToolbar and loadNativeAd, which use them, and
		// initViews runs after setContentView so its findViewById calls find the layout.
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_modifyuserinfo);
		//初始化工具条
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		//广告布局
		topAdLayout = (LinearLayout) findViewById(R.id.top_ad_layout);
		//初始化工具条并设置主题
		initToolbar();
		//初始化点击响应事件
		initViews();
		//初始化广点通原生广告
		loadNativeAd();
	}

	//装载广点通NativeAd
	private void loadNativeAd() {
		//判断能否显示广告
		AdConfig.init(MainApplication.appContext);
		// With ads off, no ad object is built, adView stays null and the onDestroy cleanup skips
		// it.
		if(AdConfig.isAdEnabled()){
			/**
			 * @param Context
			 * @param 广告尺寸
			 * @param appid,在广点通渠道应用ID
			 * @param 广点通NaviveAd广告位ID
			 * @param NaviveAd广告监听器
			 * @return void
			 */
			nativeExpressAD = new NativeExpressAD(context, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), getResources().getString(R.string.gdt_appid), getResources().getString(R.string.gdt_userinfo), new NativeExpressAD.NativeExpressADListener() {
                @Override
                public void onNoAD(AdError adError) {
                	
                }
                
                @Override
                public void onADLoaded(List<NativeExpressADView> nativeExpressADViews) {
                    // Before showing the new ad, any earlier adView is destroyed, the top layout
                    // is made visible and its old children are removed, so the layout holds at
                    // most one ad view.
                    if (adView != null) {
                        adView.destroy();
                    }
                    if (topAdLayout != null && topAdLayout.getVisibility() != View.VISIBLE) {
                    	topAdLayout.setVisibility(View.VISIBLE);
                    }
                    if (topAdLayout != null && topAdLayout.getChildCount() > 0) {
                    	topAdLayout.removeAllViews();
                    }
                    // loadAD(1) below asks for one ad, so only the first element of the list is
                    // used.
                    adView = nativeExpressADViews.get(0);
                    if (topAdLayout != null) {
                    	topAdLayout.addView(adView);
                    }
                    // render() is called after addView so the ad draws into a view that is already
                    // in the layout.
                    adView.render();
                }
                
                @Override
                public void onRenderFail(NativeExpressADView nativeExpressADView) {}
                
                @Override
                public void onRenderSuccess(NativeExpressADView nativeExpressADView) {}
                
                @Override
                public void onADExposure(NativeExpressADView nativeExpressADView) {}
                
                @Override
                public void onADClicked(NativeExpressADView nativeExpressADView) {}
                
                @Override
                public void onADClosed(NativeExpressADView nativeExpressADView) {}
                
                @Override
                public void onADLeftApplication(NativeExpressADView nativeExpressADView) {}
                
                @Override
                public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {}
                
                @Override
                public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {}
            });
			/**
			 * @param 广告数量
			 * @return void
			 */
			nativeExpressAD.loadAD(1);
		}
	}
	
	//初始化控件与点击响应事件
	private void initViews() {
		//头像布局
		headimgLayout = (LinearLayout) findViewById(R.id.headimg_layout);
		// Each of the four rows checks NetworkUtil.isNetworkAvailable first and only shows a toast
		// when it is false, so no dialog or upload starts offline.
		headimgLayout.setOnClickListener(new ThrottleClickListener() {
			@Override
			public void onThrottledClick(View v) {
				if(!NetworkUtil.isNetworkAvailable(context)){
					ToastUtil.show("无网络，请检查您的手机能否上网");
				}else{
					showAvatarDialog();
				}
			}
		});
		//昵称布局
		nickLayout = (LinearLayout) findViewById(R.id.nick_layout);
		// Opens an edit dialog filled with the current label text, with the cursor at its end.
		nickLayout.setOnClickListener(new ThrottleClickListener() {
			@Override
			public void onThrottledClick(View v) {
				if(!NetworkUtil.isNetworkAvailable(context)){
					ToastUtil.show("无网络，请检查您的手机能否上网");
				}else{
					final AlertDialog dialog;
					dialog = new AlertDialog.Builder(ModifyUserInfoActivity.this).create();
					// The layout is set on the dialog, shown, then set again as the window
					// content, and the EditText and buttons are found on the window, so they
					// belong to the view actually on screen.
					dialog.setView(getLayoutInflater().inflate(R.layout.dialog_edit_nick, null));
					dialog.show();
					Window window = dialog.getWindow();
					window.setContentView(R.layout.dialog_edit_nick);
					final EditText text = (EditText) window.findViewById(R.id.nick);
					text.requestFocus();
					text.setText(nicknameView.getText().toString());
					//光标移到文本末尾
					text.setSelection(text.getText().length());
					// The button with id positiveButton only closes the dialog; it saves nothing.
					window.findViewById(R.id.positiveButton).setOnClickListener(new ThrottleClickListener() {
						@Override
						public void onThrottledClick(View v) {
							dialog.dismiss();
						}
					});
					// The button with id negativeButton is the one that saves: it checks, trims,
					// updates the label and starts the upload.
					window.findViewById(R.id.negativeButton).setOnClickListener(new ThrottleClickListener() {
						@Override
						public void onThrottledClick(View v) {
							// The check runs on the untrimmed text, and the trim happens only
							// after it passes.
							if(StringUtil.isEmpty(text.getText().toString())){
								ToastUtil.show("昵称不能为空");
							}else{
								final String nickname = StringUtil.trim(text.getText().toString());
								// The label shows the new name before the server replies; if the
								// reply is not "success", only AdConfig and the broadcast are
								// skipped, and the label keeps the new text.
								nicknameView.setText(nickname);
								//上传昵称
								/**
								 * @param Void
								 * @return String or null
								 */
								new AsyncTask<Void, Void, String>(){
									@Override
									protected String doInBackground(Void... params) {
										AdConfig.init(context);
										// Runs on the AsyncTask worker thread; the returned body
										// string becomes onPostExecute's argument.
										return ApiClient.getString(ApiUrls.updateNicknameUrl(AdConfig.getUserId(),nickname));
									}
									@Override
									protected void onPostExecute(String result) {
										onUploadFinished(result);
									}
									//上传完毕
									protected void onUploadFinished(String result){
										super.onPostExecute(result);
										// Comparing from the literal side means a null result from
										// ApiClient.getString counts as failure rather than
										// throwing.
										if("success".equals(result)){
											nicknameView.setText(nickname);
											//把昵称存到文件中
											AdConfig.init(context);
											AdConfig.setNickname(nickname);
											//发送广播让我的页面昵称修改
											Intent intent = new Intent("com.zenvonix.userinfochanged");
											AdConfig.init(context);
											intent.putExtra("headimg", AdConfig.getHeadImg());
											intent.putExtra("nickname", nickname);
									        sendBroadcast(intent);
										}
									}
								}.execute();
								// The dialog closes right after the task starts, without waiting
								// for the server.
								dialog.dismiss();
							}
						}
					});
				}
			}
		});
		//个性签名布局
		qianmingLayout = (LinearLayout) findViewById(R.id.qianming_layout);
		qianmingLayout.setOnClickListener(new ThrottleClickListener() {
			@Override
			public void onThrottledClick(View v) {
				if(!NetworkUtil.isNetworkAvailable(context)){
					ToastUtil.show("无网络，请检查您的手机能否上网");
				}else{
					final AlertDialog dialog;
					dialog = new AlertDialog.Builder(ModifyUserInfoActivity.this).create();
					dialog.setView(getLayoutInflater().inflate(R.layout.dialog_edit_qianming, null));
					dialog.show();
					Window window = dialog.getWindow();
					window.setContentView(R.layout.dialog_edit_qianming);
					final EditText text = (EditText) window.findViewById(R.id.qianming);
					text.requestFocus();
					AdConfig.init(context);
					// The field is filled from AdConfig, not from the label, since the label may
					// hold the placeholder "设置".
					text.setText(StringUtil.isEmpty(AdConfig.getSignature())?"":AdConfig.getSignature());
					//光标移到文本末尾
					text.setSelection(text.getText().length());
					window.findViewById(R.id.positiveButton).setOnClickListener(new ThrottleClickListener() {
						@Override
						public void onThrottledClick(View v) {
							dialog.dismiss();
						}
					});
					// Unlike the nickname, there is no check before upload. When
					// StringUtil.isEmpty(signature) is true, the label shows "设置" instead.
					window.findViewById(R.id.negativeButton).setOnClickListener(new ThrottleClickListener() {
						@Override
						public void onThrottledClick(View v) {
							// The trimmed text is what is both shown and uploaded, and an empty
							// string is sent as is.
							final String signature = StringUtil.trim(text.getText().toString());
							qianmingView.setText(StringUtil.isEmpty(signature)?"设置":signature);
							//上传签名
							/**
							 * @param Void
							 * @return String or null
							 */
							new AsyncTask<Void, Void, String>(){
								@Override
								protected String doInBackground(Void... params) {
									AdConfig.init(context);
									return ApiClient.getString(ApiUrls.updateSignatureUrl(AdConfig.getUserId(),signature));
								}
								@Override
								protected void onPostExecute(String result) {
									onUploadFinished(result);
								}
								//上传完毕
								protected void onUploadFinished(String result){
									super.onPostExecute(result);
									// On "success" the label is set again and the signature is
									// stored; any other result, null included, leaves AdConfig
									// unchanged.
									if("success".equals(result)){
										qianmingView.setText(StringUtil.isEmpty(signature)?"设置":signature);
										//把签名存到文件中
										AdConfig.init(context);
										AdConfig.setSignature(signature);
									}
								}
							}.execute();
							dialog.dismiss();
						}
					});
				}
			}
		});
		//个人主页布局
		phomeLayout = (LinearLayout) findViewById(R.id.phome_layout);
		// Opens PersonalHomePageActivity for the current user, passing the user id as
		// "personalmobile" and the stored nickname as "personalname", with a slide-in-from-right
		// transition.
		phomeLayout.setOnClickListener(new ThrottleClickListener() {
			@Override
			public void onThrottledClick(View v) {
				if(!NetworkUtil.isNetworkAvailable(context)){
					ToastUtil.show("无网络，请检查您的手机能否上网");
				}else{
					Intent intent = new Intent(context,PersonalHomePageActivity.class);
					//把个人主页的手机号码与昵称存到Intent传递数据中
					AdConfig.init(MainApplication.appContext);
					intent.putExtra("personalmobile", AdConfig.getUserId());
					AdConfig.init(MainApplication.appContext);
					intent.putExtra("personalname", AdConfig.getNickname());
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right,R.anim.slide_no_anim);
				}	
			}
		});
		
		//库链接FrescoApi实现图片异步加载与缓存
		//头像控件
		headimg = (SimpleDraweeView) findViewById(R.id.headimg);
		//昵称控件
		nicknameView = (TextView) findViewById(R.id.nickname);
		//签名控件
		qianmingView = (TextView) findViewById(R.id.qianming);
		// Fills the screen from AdConfig once, in this order: signature (or "设置" when empty),
		// avatar URI through Fresco, nickname, user id.
		AdConfig.init(context);
		qianmingView.setText(StringUtil.isEmpty(AdConfig.getSignature())?"设置":AdConfig.getSignature());
		//加载头像
		headimg.setImageURI(Uri.parse(AdConfig.getHeadImg()));
		//加载昵称
		AdConfig.init(context);
		nicknameView.setText(AdConfig.getNickname());
		//手机号码控件
		mobileView = (TextView) findViewById(R.id.mobile);
		//加载手机号码
		AdConfig.init(this);
		mobileView.setText(AdConfig.getUserId());
	}

	//头像的编辑框方法
	protected void showAvatarDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("设置头像");
		// The item positions double as request codes: index 0 equals REQUEST_PICK_IMAGE and index
		// 1 equals REQUEST_CAPTURE_IMAGE, so the switch below reuses those constants as cases.
		String[] items = new String[]{"从手机相册选择","拍照"};
		//取消按钮
		builder.setNegativeButton("取消", null);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// On devices where StorageUtil.needsPermissionCheck() is true, a missing
				// permission leads to a request, and the action is resumed from
				// onRequestPermissionsResult; otherwise the action starts at once.
				switch (which) {
					//从手机相册选择
					case REQUEST_PICK_IMAGE:
						//需要检查运行时权限时
						if(StorageUtil.needsPermissionCheck()){
							//没有写文件到手机sd卡权限，申请写文件到手机SD卡权限
							if(ContextCompat.checkSelfPermission(ModifyUserInfoActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
							   // Request code 100 is matched in onRequestPermissionsResult, which
							   // opens the gallery if storage access is granted.
							   ActivityCompat.requestPermissions(ModifyUserInfoActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},100);
							}else{
								pickImageFromGallery();//选择相册
							}
						}else{
							pickImageFromGallery();//选择相册
						}
					break;
					//拍照
					case REQUEST_CAPTURE_IMAGE:
						//需要检查运行时权限时
						if(StorageUtil.needsPermissionCheck()){
							//相机与SD卡权限都没有取得
			                if((ContextCompat.checkSelfPermission(ModifyUserInfoActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(ModifyUserInfoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
			                		//申请相机与SD卡权限
			                		ActivityCompat.requestPermissions(ModifyUserInfoActivity.this,new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},200);
			                }else {
			                	//相机没有取得
			                	if (ContextCompat.checkSelfPermission(ModifyUserInfoActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			                		//申请相机权限
			                		ActivityCompat.requestPermissions(ModifyUserInfoActivity.this,new String[]{Manifest.permission.CAMERA},200);
			                	}else{
			                		//SD卡未取得，申请SD卡权限
			                		if(ContextCompat.checkSelfPermission(ModifyUserInfoActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
							                // Reached only when the camera is granted and storage
							                // is not, so this request with code 200 asks for one
							                // permission; the both-missing branch asks for two and
							                // the camera-missing branch for one.
							                ActivityCompat.requestPermissions(ModifyUserInfoActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},200);
							        }else{
							        	//相机与SD卡权限都已取得，直接启动拍照
							        	captureImage();//启动拍照
							        }
			                	}
			                }
						}else{
							captureImage();//启动拍照
						}
					break;
				}
			}
		});
		// The buttons can only be styled after show(), since AlertDialog.getButton returns null
		// until the dialog has been created.
		AlertDialog dialog = builder.show();
		/**
		 * 设置取消按钮
		 */
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.dialogCancelBg));
	}
	
	/** 
	 * AndroidM权限申请
	 * 回调函数
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
		/**
		 * 
		 * requestCode：请求码
	     * permissions：申请的权限列表
	     * grantResults：申请权限结果集合
	     * 
		 */
		switch (requestCode) {
			//如果requestCode是100，就是写SD卡权限
			case 100:// If request is cancelled, the result arrays are empty.
				// An empty result array means the request was cancelled and falls into the toast
				// branch.
				if (grantResults.length > 0&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					pickImageFromGallery();// 选择相册需要SD读写权限
				}else {
					ToastUtil.show("无法访问相册，请开启读写手机存储的权限");
				}
			break;
			//如果requestCode是200，就是写SD卡权限,相机
			case 200:// camera
				// The branch follows the array length: when both permissions were missing,
				// grantResults has two entries and both must be granted; when the request named
				// one permission, a single granted entry starts the camera.
				if (grantResults.length > 0) {
					if (grantResults.length == 2) {
						if (grantResults[0] == PackageManager.PERMISSION_GRANTED&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
							captureImage();// 拍照需要SD读写和相机权限
						}else{
							ToastUtil.show("相机无法启动，请开启访问相机和读写手机存储的权限");
						}
					} else if (grantResults.length == 1) {
						if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
							captureImage();// 拍照需要SD读写和相机权限
						}else{
							ToastUtil.show("相机无法启动，请开启访问相机和读写手机存储的权限");
						}
					}
				}
			break;
		}
	}
	
	//从相册选择图片
	private void pickImageFromGallery() {
        // imageDir is set here and in captureImage, and cropImage, saveAndUploadAvatar and
        // uploadHeadimg all build paths from it, so one of these two must run first.
        imageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zenvonix/headimg/";
        File dir = new File(imageDir);
        if (!dir.exists()) {
            dir.mkdirs();
        } else {
            // An existing folder is emptied, so it holds only files from the current avatar round
            // (capture, crop and saved image).
            File[] files = dir.listFiles();
            for (File file : files) {
                file.delete();
            }
        }
        // The chosen image comes back in onActivityResult as a content Uri in data.getData().
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }
	
	//拍照
	private void captureImage() {
        // The same folder set-up as pickImageFromGallery, repeated because either path may start
        // the flow.
        imageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zenvonix/headimg/";
        File dir = new File(imageDir);
        if (!dir.exists()) {
            dir.mkdirs();
        } else {
            File[] files = dir.listFiles();
            for (File file : files) {
                file.delete();
            }
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The millisecond timestamp in the name, as in p_<millis>.png, keeps a new capture from
        // reusing an earlier file name.
        String imageName = "p_" + System.currentTimeMillis() + ".png";
        // Kept in a field because the camera writes to this file via EXTRA_OUTPUT, and cropImage
        // later reads captureUri instead of the returned Intent.
        captureUri = Uri.fromFile(new File(imageDir,imageName));
        //MediaStore.EXTRA_OUTPUT让相机把全尺寸图片保存到指定的文件
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
    }
	
	//根据Uri获取图片文件的全路径
	private Uri getFilePathUri(Uri uri) {
        // Looks up the MediaStore DATA column for the picked content Uri and turns that path into
        // a file Uri, which is then given to the crop screen.
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor=getContentResolver().query(uri,proj,null,null,null);
        cursor.moveToFirst();
        String filePath = cursor.getString(cursor.getColumnIndex(proj[0]));
        cursor.close();
        return Uri.fromFile(new File(filePath));
    }
	
	//根据Intent文件路径剪切图片
	//设置crop图片的大小和输出图片的格式
	protected void cropImage(Intent data,int requestCode){
		//裁剪之前的图片
		Uri formerUri = null;
		// For a capture the returned Intent is not read and the saved captureUri is used; for a
		// pick the Uri comes from data and is resolved to a file path.
		if(requestCode == REQUEST_CAPTURE_IMAGE){
			formerUri = captureUri;
		}else if(requestCode ==REQUEST_PICK_IMAGE){
			//需要获取图片全路径
            formerUri = getFilePathUri(data.getData());
		}
		Intent intent = new Intent("com.android.camera.action.CROP"); //调用Android系统自带的一个图片剪裁页面,
        //要进行剪裁的文件的Uri和类型
        intent.setDataAndType(formerUri, "image/*");//设置 Uri and MIME type.
        //下面这个crop = true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");
        //aspectX aspectY 是裁剪框的宽高的比例
        intent.putExtra("aspectX", 1);
        // A 1:1 crop frame, so the avatar is square.
        intent.putExtra("aspectY", 1);
        //outputX outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 300);
        // The cropped result is 300 by 300 pixels.
        intent.putExtra("outputY", 300);
        //不进行脸部识别
        intent.putExtra("noFaceDetection", true); 
        
        //返回格式
        intent.putExtra("outputFormat", "PNG");
        // Like the capture name, the timestamp gives each crop its own file, c_<millis>.png, in
        // imageDir.
        String cropName = "c_" + System.currentTimeMillis() + ".png";
        //裁剪结果的保存路径
        cropUri = Uri.fromFile(new File(imageDir,cropName));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        // With return-data false the crop screen writes to cropUri instead of returning the bitmap
        // in the Intent, and onActivityResult reads the file.
        intent.putExtra("return-data", false);// 不直接返回数据,保存到本地
		startActivityForResult(intent, REQUEST_CROP_IMAGE);
	}
	
	//从字节数组解码图片
	protected Bitmap decodeBitmap(byte[] data, BitmapFactory.Options opts) {
        // Returns null for null data; with null options it decodes using the defaults.
        if (data != null) {
            if (opts != null) {
                return BitmapFactory.decodeByteArray(data, 0, data.length,opts);
            } else {
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        }
        return null;
    }
	
	//读取图片
	protected byte[] readStream(InputStream is) throws Exception {
        // Copies the stream in 1024-byte chunks until read returns -1, then closes both the buffer
        // and the input stream, so the caller must not reuse is.
        byte[] buffer = new byte[1024];
        int len = -1;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = is.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        byte[] data = bos.toByteArray();
        bos.close();
        is.close();
        return data;
    }
	
	//设置图像，上传图片,设置剪切完的图片
	protected void setAvatarFromUri(Uri uri){
        // On any exception the avatar is neither shown nor uploaded, and a toast says so.
        try {
            // The bytes are decoded into a Bitmap for saving, while the avatar view is pointed
            // straight at the crop file Uri.
            InputStream is = getContentResolver().openInputStream(uri);
            byte[] data = readStream(is);
            Bitmap bm = decodeBitmap(data, null);
            headimg.setImageURI(uri);
            saveAndUploadAvatar(bm);
        } catch (Exception e) {
            ToastUtil.show("出现错误,稍后重试");
        } 
	}
	
	//上传头像文件
	private void uploadHeadimg(String headimg,final String mobile){
		// Blocking network call; it is only invoked from the background thread started in
		// saveAndUploadAvatar.
		String url = ApiUrls.uploadHeadImageUrl(mobile);
		// headimg is a bare file name, so this relies on imageDir still holding the folder used
		// when the image was saved.
		File file = new File(imageDir + headimg);
		PostMethod postMethod = new PostMethod(url);
		try{
            // The form has a "file" part with the image and a "filename" part made of the name,
            // the separator "@@@@", and StringUtil.encode of the name.
            Part[] parts = new Part[]{
                new FilePart("file", file),
                new StringPart("filename",headimg + "@@@@" + StringUtil.encode(headimg))
            };
            MultipartRequestEntity requestEntity = new MultipartRequestEntity(parts,postMethod.getParams());
            postMethod.setRequestEntity(requestEntity);
            // A new HttpClient is made per upload, with only its connection timeout set, to 5000
            // ms.
            HttpClient httpClient = new HttpClient();
            //设置超时时间5s
            httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
            //code == 200 服务器响应成功
            int code = httpClient.executeMethod(postMethod);
            // Only status 200 updates AdConfig and broadcasts; other codes and exceptions change
            // nothing, and exceptions only print a stack trace.
            if(code==200){
                //保存头像地址
            	AdConfig.init(context);
            	// The stored URL is the base URL plus "headimg/user/" plus the uploaded file name,
            	// so the server is expected to serve the file under that name.
            	String headimgpath = StorageUtil.getBaseUrl(context)+"headimg/user/"+headimg;
            	AdConfig.setHeadImg(headimgpath);
            	//发送广播让我的页面头像修改
            	Intent intent = new Intent("com.zenvonix.userinfochanged");
            	intent.putExtra("headimg", StorageUtil.getBaseUrl(context)+"headimg/user/"+headimg);
            	AdConfig.init(context);
            	intent.putExtra("nickname", AdConfig.getNickname());
		        sendBroadcast(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
        	// Runs on success and on failure, so the connection is released on every path.
        	postMethod.releaseConnection();
        }
	}
	
	//把头像存到缓存（SD）中，并请服务器更新
	private void saveAndUploadAvatar(final Bitmap bitmap){
		// The name is the current millisecond time plus ".png", and the same name is saved
		// locally, uploaded, and used to build the stored URL.
		final File dir = new File(imageDir);
		//以时间戳命名头像
		final String headimg = System.currentTimeMillis()+".png";
		//保存为PNG格式
		AdConfig.init(context);
		if(AdConfig.saveHeadImage(bitmap, dir ,headimg)!=null){
			// The upload runs on its own thread because it makes a blocking HTTP call. It starts
			// only when AdConfig.saveHeadImage returns non-null for the bitmap (a bitmap that did
			// not decode is null); else a toast tells of the failure.
			new Thread(new Runnable() {
				@Override
				public void run() {
					AdConfig.init(context);
					// The user id is read on the worker thread just before the upload and becomes
					// part of the upload URL.
					uploadHeadimg(headimg,AdConfig.getUserId());
				}
			}).start();
		}else{
			ToastUtil.show("出现错误,稍后重试");
		}
	}

	//重写活动结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled pick, capture or crop, match no branch
		// and are ignored.
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK && requestCode==REQUEST_PICK_IMAGE){//如果是从相册选取图片
			cropImage(data,REQUEST_PICK_IMAGE);
		}else if(resultCode==RESULT_OK && requestCode==REQUEST_CAPTURE_IMAGE){//如果是拍照
			cropImage(data,REQUEST_CAPTURE_IMAGE);
		}else if(resultCode==RESULT_OK && requestCode==REQUEST_CROP_IMAGE){//如果是从裁剪
			// A crop result leads to the display and upload only when cropUri was set by
			// cropImage.
			if(cropUri!=null){//如果裁剪图片不为空，设置并上传头像
				setAvatarFromUri(cropUri);
			}
		}
	}
	
	//初始化工具条
	private void initToolbar() {
		// The toolbar becomes the support action bar first, since getSupportActionBar returns it
		// only after this call.
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		/**
		 * 不显示标题
		 */
		actionBar.setDisplayShowTitleEnabled(false);
		/**
		 * 设置返回按钮图标
		 */
		actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
		/**
		 * 在左上角显示返回按钮
		 */
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("");
		/**
		 * @param Navigation button点击监听器
		 * @return void
		 */
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The back arrow behaves the same as the system back key.
				onBackPressed();
			}
		});
	}
	
	//创建菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//填充menu资源
		getMenuInflater().inflate(R.menu.menu_playjump, menu);
		// The ActionProvider attached to this item is cast to MainPlayJumpActionProvider, given
		// this context, and passed to setPlaybackController.
		MenuItem menuItem = menu.findItem(R.id.main_play_audio_jump);
		//获取菜单项的ActionProvider
		playJumpProvider = (MainPlayJumpActionProvider) MenuItemCompat.getActionProvider(menuItem);
		//设置上下文
		playJumpProvider.setContext(context);
		//设置播放跳转提供者
		setPlaybackController(playJumpProvider);
		// Returning true makes the inflated menu show.
		return true;
	}
		
	//销毁广告
	@Override
	public void onDestroy() {
		// The ad view is destroyed before super.onDestroy(), and only when an ad was loaded.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

}
