/*
 * Base activity that binds each screen to the music playback service and relays playback and
 * account broadcasts to overridable hooks. onCreate binds the service and registers
 * ActivityReceiver for the app's action strings plus the two audio-effect session actions. The
 * receiver maps each action to a method, and several of those forward to registered
 * FragmentCallback listeners or refresh the playback controller. onDestroy unregisters the
 * receiver, drops the listeners and the controller, and unbinds, so subclasses must call through
 * to super. It also pins the font scale to 1, sets the exit animation in finish and computes a
 * full-width 6.4:1 layout size.
 */
package com.zenvonix.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.zenvonix.R;
import com.zenvonix.service.MusicPlayer;
import com.zenvonix.service.PlayerBinder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BaseActivity extends BaseSuperActivity implements ServiceConnection {

    /**
     * Held so onDestroy can unregister the same instance that onCreate registered.
     */
    private ActivityReceiver receiver;
    
    /**
     * Receivers of play state, favourite, login, user info and reload calls. Null is never added,
     * but the same listener can be added more than once.
     */
    private ArrayList<FragmentCallback> listeners = new ArrayList<>();
    /**
     * Optional single controller that updatePlayState refreshes or releases. It is cleared only in
     * onDestroy, because setPlaybackController ignores null.
     */
    private Reloadable playbackController = null;

    /**
     * Set by bindToService and used by unbindService; null after unbinding.
     */
    protected MusicPlayer.ServiceToken serviceToken;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MusicPlayer.service is set only later, when onServiceConnected runs.
        serviceToken = MusicPlayer.bindToService(this, this);
        receiver = new ActivityReceiver(this);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvonix.playstatechanged");// Play and pause changed
        filter.addAction("com.zenvonix.metachanged");// Track changed
        filter.addAction("com.zenvonix.queuechanged");
        filter.addAction("com.zenvonix.remarkcountchanged");
        filter.addAction("com.zenvonix.myalbumcountchanged");
        filter.addAction("com.zenvonix.userloginchanged");
        filter.addAction("com.zenvonix.userinfochanged");
        filter.addAction("com.zenvonix.playmodechanged");
        filter.addAction("com.zenvonix.stopplaytimechanged");
        filter.addAction("com.zenvonix.stopplaytimecancle");
        filter.addAction("com.zenvonix.favorite_list_changed");
        filter.addAction("com.zenvonix.prepared");
        filter.addAction("com.zenvonix.bufferup");
        filter.addAction("com.zenvonix.emptyplaylist");
        filter.addAction("com.zenvonix.change_music");
        filter.addAction("com.zenvonix.updatelrc");
        filter.addAction("com.zenvonix.playlistcountchanged");
        filter.addAction("com.zenvonix.loading");
        filter.addAction("com.zenvonix.rebindservice");
        filter.addAction("com.zenvonix.trackerror");
        filter.addAction("android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION");
        filter.addAction("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION");
        registerReceiver(receiver, filter);
    }
    
    @Override
    public void onServiceConnected(ComponentName classname, IBinder obj) {
        // The binder is stored in a static field, so whichever activity connects last sets the
        // value every screen sees through MusicPlayer.service, and a disconnect in any one of them
        // clears it.
        MusicPlayer.service = (PlayerBinder)obj;
    }

    @Override
    public void onServiceDisconnected(ComponentName classname) {
        MusicPlayer.service = null;
    }
    
    public void rebindService() {
        // Called when the "com.zenvonix.rebindservice" broadcast arrives.
        serviceToken = MusicPlayer.bindToService(this, this);
    }
    public void unbindService() {
        // A second call does nothing, because the token is cleared after the first.
        if (serviceToken != null) {
            MusicPlayer.unbindFromService(serviceToken);
            serviceToken = null;
        }
    }
    
    /**
     * Updates the playback controller and notifies the listeners when the play state changes.
     */
    public void updatePlayState() {
        // While playing, a controller that is not ready is released; while paused or stopped it is
        // refreshed. Listeners are notified afterwards in every case, even when no controller is
        // set.
        if (playbackController != null) {
            if (MusicPlayer.isPlaying()) {
                if (!playbackController.isReady()) {
                    playbackController.release();
                }
            } else {
                playbackController.refresh();
            }
        }
        for (FragmentCallback listener : listeners) {
            if (listener != null) {
                listener.updatePlayState();
            }
        }
    }

    public void onPrepared() {
        
    }

    /**
     * A playlist count change only re-syncs the listeners' play state; the controller is left
     * alone.
     */
    public void onPlaylistCountChanged() {
        for (FragmentCallback listener : listeners) {
            if (listener != null) {
                listener.updatePlayState();
            }
        }
    }

    /**
     * Empty hooks like this one do nothing here and exist for subclasses that need the matching
     * broadcast.
     */
    public void onRemarkCountChanged() {
    }

    public void onMyAlbumCountChanged() {
    }

    public void onFavoriteListChanged() {
        for (FragmentCallback listener : listeners) {
            if (listener != null) {
                listener.onFavoriteListChanged();
            }
        }
    }

    public void onPlayModeChanged() {
    }

    public void onStopPlayTimeChanged() {
    }

    public void onStopPlayTimeCancelled() {
    }
    
    public void onLyricUpdated() {
    }

    public void onQueueChanged() {
    }

    public void onUserLoginChanged(Intent intent) {
        for (FragmentCallback listener : listeners) {
            if (listener != null) {
                listener.onUserLoginChanged(intent);
            }
        }
    }

    public void onUserInfoChanged(Intent intent) {
        for (FragmentCallback listener : listeners) {
            if (listener != null) {
                listener.onUserInfoChanged(intent);
            }
        }
    }

    public void onTrackError(String trackname) {
    }

    public void onBufferUp(int progress) {
    }

    /**
     * Asks every non-null listener to reload. The receiver never calls this method.
     */
    public void reloadListeners() {
        for (FragmentCallback listener : listeners) {
            if (listener != null) {
                listener.reload();
            }
        }
    }

    public void onLoadingChanged(boolean isLoading) {
    }

    public void onPlaybackStop() {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    protected void onDestroy() {
        // Unbind receiver
        unregisterReceiver(receiver);
        // Dropping the listeners and the controller means the destroyed activity no longer holds
        // references to them.
        listeners.clear();
        playbackController = null;
        unbindService();
        super.onDestroy();
    }

    /**
     * Dispatches the player and account broadcasts to the matching callbacks of {@link BaseActivity}.
     */
    private static final class ActivityReceiver extends BroadcastReceiver {

        /**
         * Held weakly so the receiver does not keep the activity reachable; once the activity is
         * gone, every broadcast is ignored.
         */
        private final WeakReference<BaseActivity> activityRef;
        public ActivityReceiver(final BaseActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final BaseActivity baseActivity = activityRef.get();
            if (baseActivity != null) {
                // Sync the play state(s) of the playback controls
                if (action.equals("com.zenvonix.metachanged")) {
                	baseActivity.updatePlayState();
                } else if (action.equals("com.zenvonix.playstatechanged")) {
                	baseActivity.updatePlayState();
                } else if (action.equals("android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION")) {
                    baseActivity.updatePlayState();
                } else if (action.equals("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION")) {
                    baseActivity.updatePlayState();
                } else if (action.equals("com.zenvonix.rebindservice")) {
                    baseActivity.rebindService();
                } else if (action.equals("com.zenvonix.prepared")) {
                    baseActivity.onPrepared();
                } else if (action.equals("com.zenvonix.bufferup")) {
                    // When the extras are missing, progress falls back to 0 and isloading to
                    // false.
                    baseActivity.onBufferUp(intent.getIntExtra("progress", 0));
                } else if (action.equals("com.zenvonix.loading")) {
                    // The loading hook runs before the play state sync, so a subclass has the new
                    // loading flag before the listeners update.
                    baseActivity.onLoadingChanged(intent.getBooleanExtra("isloading", false));
                    baseActivity.updatePlayState();
                } else if(action.equals("com.zenvonix.remarkcountchanged")) {
                    baseActivity.onRemarkCountChanged();
                } else if(action.equals("com.zenvonix.myalbumcountchanged")) {
                    baseActivity.onMyAlbumCountChanged();
                } else if (action.equals("com.zenvonix.userloginchanged")) {
                    baseActivity.onUserLoginChanged(intent);
                } else if (action.equals("com.zenvonix.userinfochanged")) {
                    baseActivity.onUserInfoChanged(intent);
                } else if (action.equals("com.zenvonix.playmodechanged")) {
                    baseActivity.onPlayModeChanged();
                } else if (action.equals("com.zenvonix.stopplaytimechanged")) {
                    baseActivity.onStopPlayTimeChanged();
                } else if (action.equals("com.zenvonix.stopplaytimecancle")) {
                    baseActivity.onStopPlayTimeCancelled();
                } else if (action.equals("com.zenvonix.favorite_list_changed")) {
                    baseActivity.onFavoriteListChanged();
                } else if (action.equals("com.zenvonix.playlistcountchanged")) {
                    baseActivity.onPlaylistCountChanged();
                } else if (action.equals("com.zenvonix.queuechanged")) {// Sync the current list
                    baseActivity.onQueueChanged();
                } else if (action.equals("com.zenvonix.trackerror")) {
                    baseActivity.onTrackError(intent.getStringExtra("trackname"));
                } else if (action.equals("com.zenvonix.change_music")) {
                    baseActivity.updatePlayState();
                } else if (action.equals("com.zenvonix.updatelrc")) {
                    baseActivity.onLyricUpdated();
                } else if (action.equals("com.zenvonix.emptyplaylist")) {
                    // An empty playlist is reported as a playback stop; actions with no branch
                    // here are ignored.
                    baseActivity.onPlaybackStop();
                }
            }
        }
    }
    
    public void addListener(final FragmentCallback l) {
        // Passing the activity itself throws, because its own hooks are meant to be overridden
        // instead; null is ignored.
        if (l == this) {
            throw new UnsupportedOperationException("Override the method, don't add a listener");
        }
        if (l != null) {
            listeners.add(l);
        }
    }
    
    /**
     * ArrayList.remove drops only the first matching entry, so a listener added twice must be
     * removed twice.
     */
    public void removeListener(final FragmentCallback l) {
        if (l != null) {
            listeners.remove(l);
        }
    }
    
    public void setPlaybackController(final Reloadable v) {
        // Same self-check as addListener; a null argument leaves the current controller in place.
        if (v == this) {
            throw new UnsupportedOperationException("Override the method, don't add a listener");
        }
        if (v != null) {
            playbackController = v;
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            // The back key is consumed here and handed to onBackPressed, so overriding
            // onBackPressed decides what back does.
            case KeyEvent.KEYCODE_BACK: {
                onBackPressed();
                return true;
            }
            default :
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void finish() {
        super.finish();
        // Every subclass that closes through finish gets these enter and exit animations.
        overridePendingTransition(R.anim.slide_no_anim, R.anim.slide_out_right);
    }
    
    // Keeps the font scale at 1 regardless of the system setting
    @Override
    public Resources getResources() {
        final Resources res = super.getResources();
        // The configuration object is changed in place and pushed back with updateConfiguration. A
        // system scale of 1.3 becomes 1.0 on the first call, and later calls skip the update.
        if (res != null && res.getConfiguration().fontScale != 1) {
            final Configuration config = res.getConfiguration();
            config.fontScale = 1.0f;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }
    public FrameLayout.LayoutParams createCoverLayoutParams() {
        Point outSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(outSize);
        final int outWidth = outSize.x;
        // The width is the full screen width and the height is that width divided by 6.4, rounded:
        // a 1080 px wide display gives 1080 x 169 (168.75 rounded).
        final int outHeight = Math.round(outSize.x / 6.4f);
        return new FrameLayout.LayoutParams(outWidth, outHeight);
    }
}
