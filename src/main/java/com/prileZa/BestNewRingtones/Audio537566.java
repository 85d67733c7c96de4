package com.prileZa.BestNewRingtones;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio537566 extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener
{
  private static boolean defaultEnabled = true;
  private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();
  private int swatchColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  AudioItem infoItem;
  TrackInfoTask infoTask;
  volatile String lastBadUrl;
  private boolean playlistExpandable;
  private boolean pendingAutoPlay;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  private boolean refreshPending;
  private boolean needRefresh;
  boolean showingTrackInfo;
  private Playlist currentPlaylist;
  private AudioCacheControl cacheControl;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  int themeId = -1;
  private int pendingType = -1;
  private int pendingIndex = -1;
  private StreamType playerType = StreamType.STREAM;
  private Toast toast = null;
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean canSetRingtone = true;
  private boolean canSetNotification = true;
  private boolean canSetAlarm = true;
  private boolean canShare = true;
  private boolean showShareAction = true;
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  private int autoPlayTrack = -1;
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder service)
    {
      Audio537566.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
      Audio537566.this.serviceBound = true;
      Audio537566.this.updatePlayerState();
      if ((Audio537566.this.audioService != null) && (Audio537566.this.isPlayingThisPlaylist()) && (Audio537566.this.audioService.getState() == AudioService.State.Paused))
        Audio537566.this.startBlinking();
      if ((Audio537566.this.currentPlaylist != null) && (Audio537566.this.audioService != null))
      {
        Playlist localPlaylist = Audio537566.this.audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          // If the service already holds a playlist matching ours, the service's instance is
          // adopted so both sides share one object and one current index. A non-empty,
          // non-matching service playlist is left alone, and neither branch runs.
          if (Audio537566.this.currentPlaylist.isSamePlaylist(localPlaylist))
          {
            Audio537566.this.currentPlaylist = localPlaylist;
            // Every handover of a playlist to the service in this class also sets retryCount to 0,
            // and usually disables autoplay. Keep the pair together when adding new handovers.
            Audio537566.this.audioService.retryCount = 0;
            Audio537566.this.audioService.setAutoResume(false);
            AudioListAdapter localPlaylistAdapter = (AudioListAdapter)Audio537566.this.recyclerView.getAdapter();
            if (localPlaylistAdapter != null)
              localPlaylistAdapter.setPlaylist(localPlaylist);
          }
        }
        else
        {
          // An empty or missing service playlist is filled with ours, without starting playback.
          Audio537566.this.audioService.setPlaylist(Audio537566.this.currentPlaylist);
          Audio537566.this.audioService.retryCount = 0;
          Audio537566.this.audioService.setAutoResume(false);
        }
        // An explicit AutoPlayTrack from the intent wins over pendingAutoPlay. Both are cleared
        // after one use, so one launch plays at most once. If currentPlaylist is still null here,
        // refreshList does the autoplay later, once the playlist arrives.
        if (Audio537566.this.autoPlayTrack >= 0)
        {
          Audio537566.this.playTrack(Audio537566.this.autoPlayTrack);
          Audio537566.this.autoPlayTrack = -1;
          Audio537566.this.pendingAutoPlay = false;
        }
        else if (Audio537566.this.pendingAutoPlay)
        {
          Audio537566.this.playTrack(0);
          Audio537566.this.pendingAutoPlay = false;
        }
      }
      Audio537566.this.updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      Audio537566.this.serviceBound = false;
    }
  };
  /**
   * The service is pointed at the shared cache file first, then this activity's own cache file is
   * merged into it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder service)
    {
      Audio537566.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
      Audio537566.this.cacheBound = true;
      Audio537566.this.audioCacheService.setCurrentFile("audio_cache.dat");
      Audio537566.this.audioCacheService.mergeAndDelete("Audio537566_cache.dat");
      Audio537566.this.cacheSyncTask = new CacheSyncTask();
      Audio537566.this.cacheSyncTask.activity = Audio537566.this;
      Audio537566.this.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      Audio537566.this.cacheBound = false;
      Audio537566.this.cacheControl = null;
    }
  };
  /**
   * Flips the current-time label between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps its layout
   * space, so the controls do not shift while blinking.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio537566.this.currentTimeView != null)
      {
        if (Audio537566.this.blinkVisible)
          Audio537566.this.currentTimeView.setVisibility(0);
        else
          Audio537566.this.currentTimeView.setVisibility(4);
        Audio537566.this.blinkVisible = !Audio537566.this.blinkVisible;
      }
    }
  });
  /**
   * Reposts itself every 1000 ms only while the service reports playing, so it stops on its own
   * after pause or stop. Position -1 means the service has none and is shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((Audio537566.this.audioService != null) && (Audio537566.this.seekBar != null))
      {
        int i = Audio537566.this.audioService.getCurrentPosition();
        if (i != -1)
        {
          Audio537566.this.seekBar.setProgress(i);
          Audio537566.this.setCurrentTimeText(TimeUtils.formatTime(i));
        }
        else
        {
          Audio537566.this.seekBar.setProgress(i);
          Audio537566.this.setCurrentTimeText("0:00");
        }
        if (Audio537566.this.audioService.isPlaying())
          Audio537566.this.seekBar.postDelayed(Audio537566.this.progressUpdater, 1000L);
      }
    }
  };

  /**
   * With title, album, artist and year all set, the result is "T (Al, Ar, Y)". With artist and
   * year only it is "T (Ar, Y)", and with year only "T (Y)". Stream sources add a space and the
   * uri. With no title the uri alone is used. A null item still yields the listening_to text
   * around an empty string.
   */
  private String nowPlayingText(AudioItem paramAudioItem)
  {
    String str1 = "";
    if (paramAudioItem != null)
    {
      String title = paramAudioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String str2 = paramAudioItem.album;
        String str3 = paramAudioItem.artist;
        String str4 = paramAudioItem.year;
        boolean hasAlbum = (str2 != null) && (str2.length() > 0);
        boolean hasArtist = (str3 != null) && (str3.length() > 0);
        boolean hasYear = (str4 != null) && (str4.length() > 0);
        if ((hasAlbum) || (hasArtist) || (hasYear))
        {
          String str5 = title + " (";
          if (hasAlbum)
          {
            str5 = str5 + str2;
            if (hasArtist)
              str5 = str5 + ", " + str3;
            if (hasYear)
              str5 = str5 + ", " + str4;
          }
          else if (!hasArtist)
          {
            if (hasYear)
              str5 = str5 + str4;
          }
          else
          {
            str5 = str5 + str3;
            if (hasYear)
              str5 = str5 + ", " + str4;
          }
          title = str5 + ")";
        }
        if (paramAudioItem.hasUrl())
          str1 = (title.length() > 0 ? title + " " : title) + paramAudioItem.uri;
        else
          str1 = title;
      }
      else
      {
        String str6 = paramAudioItem.uri;
        if ((str6 != null) && (str6.length() > 0))
          str1 = paramAudioItem.uri;
      }
    }
    return getString(R.string.listening_to, str1);
  }

  private void setAsWithPermission(int paramInt1, int paramInt2)
  {
    // pendingType and pendingIndex survive the asynchronous detours (rationale dialog, permission
    // prompt, settings screen) and are cleared on every path that ends the request.
    this.pendingType = paramInt1;
    this.pendingIndex = paramInt2;
    // A result other than 0 (PERMISSION_GRANTED) means storage permission is missing.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        DialogInterface.OnClickListener localOnClickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramDialogInterface, int paramInt)
          {
            if (paramInt == -1)
            {
              // The request code is the pending type 1 to 3, which onRequestPermissionsResult
              // switches on to know which sound to set. which == -1 is
              // DialogInterface.BUTTON_POSITIVE.
              ActivityCompat.requestPermissions(Audio537566.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio537566.this.pendingType);
              return;
            }
            Audio537566.this.pendingType = -1;
            Audio537566.this.pendingIndex = -1;
          }
        };
        DialogInterface.OnCancelListener localOnCancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramDialogInterface)
          {
            Audio537566.this.pendingType = -1;
            Audio537566.this.pendingIndex = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), localOnClickListener, localOnCancelListener);
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      return;
    }
    // Menu types 1, 2 and 3 map to sound types 1, 2 and 4, the codes getTypeLabel names as
    // ringtone, notification sound and alarm sound.
    switch (paramInt1)
    {
    case 1:
      startSetRingtone(paramInt2, 1);
      break;
    case 2:
      startSetRingtone(paramInt2, 2);
      break;
    case 3:
      startSetRingtone(paramInt2, 4);
      break;
    default:
      break;
    }
    this.pendingType = -1;
    this.pendingIndex = -1;
  }

  private void startPlaylistLoad(long paramLong)
  {
    Intent localIntent = new Intent("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.action.LOAD", null, this, Audio537566_PlaylistManager.class);
    localIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.FILENAME", "Audio537566_playlist.json");
    localIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }

  /**
   * StreamMetadata.empty() is compared by reference. For a live stream the title gets two line
   * separators and the stream's own title, for example "Radio", a blank line, then "Song". Artist,
   * album and year are always cleared here.
   */
  private void fillTrackInfo(AudioItem paramAudioItem, StreamMetadata paramStreamInfo)
  {
    String str;
    if ((paramStreamInfo != null) && (paramStreamInfo != StreamMetadata.empty()))
    {
      String separator = System.getProperty("line.separator");
      this.trackTitle = (paramStreamInfo.getSongTitle().length() > 0 ? paramAudioItem.title + separator + separator + paramStreamInfo.getSongTitle() : paramAudioItem.title);
      str = getString(paramStreamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
          + getString(R.string.metadata_current_listeners, paramStreamInfo.currentListeners, paramStreamInfo.uniqueListeners) + separator
          + getString(R.string.metadata_peak_listeners, paramStreamInfo.peakListeners) + separator
          + getString(R.string.metadata_max_listeners, paramStreamInfo.maxListeners) + separator
          + getString(R.string.metadata_bitrate, paramStreamInfo.bitrate);
    }
    else
    {
      this.trackTitle = paramAudioItem.title;
      str = "";
    }
    this.trackShoutcast = str;
    this.trackArtist = "";
    this.trackAlbum = "";
    this.trackYear = "";
    this.trackDescription = paramAudioItem.description;
  }

  /**
   * The title is cleared at once, so a restart after this point does not start the fetch again.
   * The dialog swap is posted to the handler, which was created with the activity on its main
   * thread, because callers may be background callbacks.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final StreamMetadata paramStreamInfo)
  {
    this.infoTask = null;
    this.infoItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Dialog 3 (the progress dialog) is removed before dialog 2 (the info) is shown.
          Audio537566.this.removeDialog(3);
          Audio537566.this.fillTrackInfo(paramAudioItem, paramStreamInfo);
          Audio537566.this.trackInfoScrollY = 0;
          Audio537566.this.showingTrackInfo = true;
          Audio537566.this.showDialog(2);
          Audio537566.this.isNewStream(paramAudioItem.uri);
        }
      });
    }
  }

  /**
   * The shuffle icon takes the active color only in SHUFFLE mode. The drawable is reset for
   * SEQUENTIAL and unknown modes.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode paramShuffleMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
    {
      int color;
      switch (paramShuffleMode)
      {
      case SEQUENTIAL:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.inactiveColor;
        break;
      case SHUFFLE:
        color = this.activeColor;
        break;
      default:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Both the activity's playlist and the service's playlist get the new mode. The service's copy
   * is reshuffled only when it holds different tracks from currentPlaylist, or there is none; with
   * the same tracks it keeps its order. The mode is stored by enum name under "PLAYLIST_MODE".
   */
  private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (this.currentPlaylist != null)
    {
      this.currentPlaylist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.currentPlaylist.shuffle();
    }
    Playlist localPlaylist;
    if (this.audioService != null)
      localPlaylist = this.audioService.getPlaylist();
    else
      localPlaylist = null;
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramShuffleMode;
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.currentPlaylist == null) || (!localPlaylist.hasSameOrder(this.currentPlaylist))))
        localPlaylist.shuffle();
    }
    updateShuffleIcon(paramShuffleMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * Each repeat mode has its own drawable. ONE_TRACK and ALL_TRACKS take the active color, while
   * OFF and unknown modes take the inactive one.
   */
  private void updateRepeatIcon(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null)
    {
      int color;
      switch (paramRepeatMode)
      {
      case OFF:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.inactiveColor;
        break;
      case ONE_TRACK:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.activeColor;
        break;
      case ALL_TRACKS:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        color = this.activeColor;
        break;
      default:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(paramRepeatMode);
    if (this.currentPlaylist != null)
      this.currentPlaylist.repeatMode = paramRepeatMode;
    updateRepeatIcon(paramRepeatMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    // The same click listener serves the dialog's buttons. The listeners passed in treat which ==
    // -1 (BUTTON_POSITIVE) as consent and anything else as refusal. Cancelling goes to the cancel
    // listener.
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  /**
   * Play and pause are mutually exclusive: one is VISIBLE (0), the other GONE (8). The pause
   * button is shown only if playing is true and the service is on this playlist.
   */
  private void updateControls(boolean paramBoolean)
  {
    boolean playing = (paramBoolean) && (isPlayingThisPlaylist());
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (playing)
        this.playButton.setVisibility(8);
      else
        this.playButton.setVisibility(0);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (playing)
        this.pauseButton.setVisibility(0);
      else
        this.pauseButton.setVisibility(8);
    }
  }

  /**
   * Requires a bound cache service and a non-empty path whose file exists on disk.
   */
  private boolean isCachedFileAvailable(String paramString)
  {
    return (this.audioCacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.audioCacheService.getPath(paramString)).exists());
  }

  /**
   * False for a null uri and for the uri that last failed.
   */
  private boolean isNewStream(String paramString)
  {
    return (paramString != null) && (!paramString.equals(this.lastBadUrl));
  }

  /**
   * Opens the system screen that grants WRITE_SETTINGS, with request code 50. onActivityResult
   * checks the grant again and resumes through setAsWithPermission, which may then ask for storage
   * permission as well.
   */
  private void requestWriteSettings(int paramInt1, int paramInt2)
  {
    this.pendingType = paramInt1;
    this.pendingIndex = paramInt2;
    DialogInterface.OnClickListener localOnClickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        if (paramInt == -1)
        {
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The package URI opens the settings page for this app only.
          localIntent.setData(Uri.parse("package:com.prileZa.BestNewRingtones"));
          Audio537566.this.startActivityForResult(localIntent, 50);
          return;
        }
        Audio537566.this.pendingType = -1;
        Audio537566.this.pendingIndex = -1;
      }
    };
    DialogInterface.OnCancelListener localOnCancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramDialogInterface)
      {
        Audio537566.this.pendingType = -1;
        Audio537566.this.pendingIndex = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), localOnClickListener, localOnCancelListener);
  }

  // Makes the service use the newly loaded playlist, keeping the track it is on.
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.resetRandom();
        if (!localPlaylist.isEqualTo((Object)this.currentPlaylist))
        {
          if (!localPlaylist.isSamePlaylist(paramPlaylist))
            return;
          // The service's own index is trusted only if the item at that index in the new playlist
          // is the track actually playing. Otherwise the playing item is looked up in the new
          // playlist, first as an item and then by uri. -1 means not found.
          int i = localPlaylist.getCurrentIndex();
          if ((i == -1) || (!AudioItem.areSame(paramPlaylist.getItem(i), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1)
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
            }
            else
            {
              i = -1;
            }
          }
          // A not-found or out-of-range index leaves the new playlist's current index unchanged.
          if (paramPlaylist.isValidIndex(i))
            paramPlaylist.setCurrentIndex(i);
        }
        // Carries the service's playback state into the new playlist, so savePosition stores the
        // real state.
        paramPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.retryCount = 0;
    }
  }

  /**
   * One Toast is reused, so rapid mode changes replace the text instead of queueing toasts.
   */
  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", 0);
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }

  /**
   * -1 means "derive from the toolbar theme". If that theme attribute is missing, activeColor
   * keeps its earlier value. The inactive color is the active color adjusted for the toolbar
   * theme, or the active color itself when there is no theme.
   */
  private void applyColors(int paramInt)
  {
    if (paramInt == -1)
    {
      int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
        paramInt = ThemeUtils.getTextColor(ThemeUtils.getToolbarColor(this, theme));
        this.activeColor = paramInt;
      }
    }
    else
    {
      this.activeColor = paramInt;
    }
    this.inactiveColor = this.activeColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getToolbarColor(this, toolbarTheme), this.activeColor);
    ImageView localImageView1 = (ImageView)findViewById(R.id.play);
    if (localImageView1 != null)
      localImageView1.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView2 = (ImageView)findViewById(R.id.pause);
    if (localImageView2 != null)
      localImageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    TextView localTextView1 = (TextView)findViewById(R.id.track_title);
    if (localTextView1 != null)
      localTextView1.setTextColor(this.activeColor);
    TextView localTextView2 = (TextView)findViewById(R.id.time_current);
    if (localTextView2 != null)
      localTextView2.setTextColor(this.activeColor);
    ImageView localImageView3 = (ImageView)findViewById(R.id.prev);
    if (localImageView3 != null)
      localImageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView4 = (ImageView)findViewById(R.id.next);
    if (localImageView4 != null)
      localImageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView5 = (ImageView)findViewById(R.id.indicator_shuffle);
    if (localImageView5 != null)
      localImageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView6 = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView6 != null)
      localImageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    TextView localTextView3 = (TextView)findViewById(R.id.time_total);
    if (localTextView3 != null)
      localTextView3.setTextColor(this.activeColor);
  }

  private void startSetRingtone(int paramInt1, int paramInt2)
  {
    // "mounted" is Environment.MEDIA_MOUNTED. Checks run in order, and the first failure shows a
    // long toast and returns without starting SetRingtoneService.
    if (!"mounted".equals(Environment.getExternalStorageState()))
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(paramInt2)), 1).show();
      return;
    }
    if (this.currentPlaylist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    AudioItem localAudioItem;
    if (this.currentPlaylist.isValidIndex(paramInt1))
      localAudioItem = this.currentPlaylist.getItem(paramInt1);
    else
      localAudioItem = null;
    if (localAudioItem == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
      return;
    }
    // Live streams have no file to copy, so none of the three sound types can be set from them.
    if (localAudioItem.type.isLiveStream())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(paramInt2)), 1).show();
      return;
    }
    // Type 1 is the ringtone. It is refused when isWifiOnly() is false; notification and alarm
    // sounds are not checked.
    if ((!isWifiOnly()) && (paramInt2 == 1))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
      return;
    }
    Intent localIntent = new Intent(this, SetRingtoneService.class);
    localIntent.putExtra("com.prileZa.BestNewRingtones.SetRingtoneService.AUDIO_ITEM", localAudioItem);
    localIntent.putExtra("com.prileZa.BestNewRingtones.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
    localIntent.putExtra("com.prileZa.BestNewRingtones.SetRingtoneService.RINGTONE_TYPE", paramInt2);
    startService(localIntent);
  }

  private void setTotalTimeText(String paramString)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(paramString);
  }

  /**
   * The playlist's current index is set first. The row itself is taken from the adapter, so
   * nothing happens without an adapter item or a bound service.
   */
  private void playTrack(int paramInt)
  {
    if (this.currentPlaylist != null)
      this.currentPlaylist.setCurrentIndex(paramInt);
    AudioListAdapter localPlaylistAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
    AudioItem localAudioItem = localPlaylistAdapter != null ? (AudioItem)localPlaylistAdapter.getItem(paramInt) : null;
    if ((localAudioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.currentPlaylist);
      this.audioService.retryCount = 0;
      this.audioService.setAutoResume(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.prileZa.BestNewRingtones.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      // The title view is dropped so the next setTrackTitle looks it up again.
      this.titleView = null;
      // If the service is not bound yet, it is bound with the same play intent, and
      // updatePlayerState waits for onServiceConnected.
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(localIntent, this.audioConnection, 1);
        return;
      }
      updatePlayerState();
    }
  }

  private void setCurrentTimeText(String paramString)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(paramString);
  }

  /**
   * Always returns "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  private String getTypeLabel(int paramInt)
  {
    int label;
    switch (paramInt)
    {
    case 4:
      label = R.string.alarm_sound;
      break;
    case 1:
      label = R.string.ringtone;
      break;
    case 2:
      label = R.string.notification_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + paramInt);
    }
    return getString(label);
  }

  private void setTrackTitle(String paramString)
  {
    this.statusText = paramString;
    if (this.titleView == null)
      this.titleView = ((TextView)findViewById(R.id.track_title));
    if (this.titleView != null)
      this.titleView.setText(paramString);
  }

  /**
   * The shared playlist is set before startService, so it is in place when the EXPAND intent is
   * handled. The resource array ids tell the manager where the tracks come from.
   */
  private void startPlaylistExpand()
  {
    Intent localIntent = new Intent("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio537566_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistBuilder = new Playlist.PlaylistExpander(this);
    localPlaylistBuilder.path = "Audio537566/playlist_965576_821325_537566";
    localPlaylistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    localPlaylistBuilder.shuffleMode = getShuffleMode();
    localPlaylistBuilder.repeatMode = getRepeatMode();
    localPlaylistBuilder.ownerClassName = getClass().getName();
    Audio537566_PlaylistManager.setSharedPlaylist(localPlaylistBuilder.build());
    localIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio537566_track_files);
    localIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio537566_track_titles);
    localIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio537566_track_descriptions);
    localIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio537566_track_types);
    localIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.FILENAME", "Audio537566_playlist.json");
    localIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    startRefresh();
  }

  private void refreshList()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio537566));
    }
    else
    {
      AudioListAdapter localPlaylistAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null)
        localPlaylistAdapter.setPlaylist(this.currentPlaylist);
    }
    // Scroll position comes from the activity's own preferences, stored under "listIndex" by
    // savePosition. 0 is used when none was saved.
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      int position = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(position);
    }
    if ((this.currentPlaylist != null) && (this.audioService != null))
    {
      // autoPlayTrack is consumed even when nothing is played. Playback only starts when the
      // service is pending, or paused on some other playlist, so a track the user already has
      // going is not restarted.
      if (this.autoPlayTrack >= 0)
      {
        boolean matches = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!matches)))
          playTrack(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      }
      else
      {
        // Without a pending autoplay, the method ends here and pendingAutoPlay stays false.
        if (!this.pendingAutoPlay)
          return;
        boolean matches = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!matches)))
          playTrack(0);
      }
      this.pendingAutoPlay = false;
    }
  }

  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.prileZa.BestNewRingtones.AudioActivity", 0);
  }

  /**
   * Same rule as getShuffleMode: "REPEAT_MODE" must hold a RepeatMode name. The fallbacks apply
   * only without preferences.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    Playlist.RepeatMode localRepeatMode;
    if (localSharedPreferences != null)
      localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    else
      localRepeatMode = null;
    if (localRepeatMode == null)
    {
      if (this.currentPlaylist != null)
        return this.currentPlaylist.repeatMode;
      if (this.audioService != null)
        return this.audioService.getRepeatMode();
      localRepeatMode = Playlist.RepeatMode.OFF;
    }
    return localRepeatMode;
  }

  /**
   * The stored name must be a ShuffleMode constant, or valueOf throws. Because valueOf never
   * returns null, the fallbacks below are reached only when getPrefs returns null.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    Playlist.ShuffleMode localShuffleMode;
    if (localSharedPreferences != null)
      localShuffleMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    else
      localShuffleMode = null;
    if (localShuffleMode == null)
    {
      if (this.currentPlaylist != null)
        return this.currentPlaylist.shuffleMode;
      if (this.audioService != null)
        return this.audioService.getShuffleMode();
      localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }

  /**
   * The first fully visible row is stored, or 0 when none is fully visible (-1). Player state and
   * current track are stored only when a playlist exists.
   */
  private void savePosition()
  {
    if (this.layoutManager != null)
    {
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1)
        i = 0;
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (this.currentPlaylist != null)
          {
            localEditor.putString("playerState", this.currentPlaylist.playerState.name());
            localEditor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }

  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.currentPlaylist != null) && (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Before API 23 there is no runtime write-settings grant, so writing is treated as allowed.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * True when there is no TelephonyManager or the phone type is not 0 (PHONE_TYPE_NONE), so a
   * device with a phone radio returns true. Ringtone setting is offered and allowed only when this
   * is true.
   */
  private boolean isWifiOnly()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }

  /**
   * With the menu item present, it is acted on now. Otherwise refreshPending records the request
   * and onCreateOptionsMenu applies it once the item exists.
   */
  private void startRefresh()
  {
    boolean bool;
    if (this.refreshItem != null)
    {
      MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
      bool = false;
    }
    else
    {
      bool = true;
    }
    this.refreshPending = bool;
  }

  private void resetSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  private void stopRefresh()
  {
    if (this.refreshItem != null)
      MenuItemCompat.setActionView(this.refreshItem, null);
    this.refreshPending = false;
  }

  private void updatePlayerState()
  {
    // The seek bar is looked up again on every call, and the listener below is replaced each time.
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar == null)
      return;
    // The player controls only reflect the service when it is playing this playlist. Otherwise
    // everything is reset to 0:00 and the no_track title.
    if ((this.audioService != null) && (isPlayingThisPlaylist()))
    {
      this.seekBar.setEnabled(true);
      if (this.audioService.isTrackLoaded())
      {
        this.seekBar.setMax(this.audioService.getDuration());
        // The title is taken from the service only when none is shown yet or it still reads
        // no_track, so a newer now-playing text is not overwritten.
        if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
          setTrackTitle(this.audioService.getNowPlayingText());
        int i = this.audioService.getCurrentPosition();
        String str;
        if (i != -1)
        {
          this.seekBar.setProgress(i);
          str = TimeUtils.formatTime(i);
        }
        else
        {
          this.seekBar.setProgress(0);
          str = "0:00";
        }
        setCurrentTimeText(str);
        int j = this.audioService.getDuration();
        setTotalTimeText(j != -1 ? TimeUtils.formatTime(j) : "0:00");
        if (this.audioService.isPlaying())
          this.seekBar.postDelayed(this.progressUpdater, 1000L);
      }
      else
      {
        this.seekBar.setProgress(0);
      }
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
        {
          // Only user drags seek, and only when the service is on this playlist. The time label
          // follows the drag either way.
          if ((paramBoolean) && (Audio537566.this.audioService != null))
          {
            if (Audio537566.this.isPlayingThisPlaylist())
              Audio537566.this.audioService.seekTo(paramInt);
            Audio537566.this.setCurrentTimeText(TimeUtils.formatTime(paramInt));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar paramSeekBar)
        {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar paramSeekBar)
        {
        }
      });
      updateControls(this.audioService.isPlaying());
      return;
    }
    this.seekBar.setEnabled(false);
    this.seekBar.setProgress(0);
    updateControls(false);
    setCurrentTimeText("0:00");
    setTotalTimeText("0:00");
    setTrackTitle(getString(R.string.no_track));
    stopBlinking();
    RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
    if (localAdapter != null)
      localAdapter.notifyDataSetChanged();
  }

  /**
   * Same handoff as expansion: the playlist to save goes through the shared slot before the SAVE
   * intent is started.
   */
  private void savePlaylistFile()
  {
    Intent localIntent = new Intent("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.action.SAVE", null, this, Audio537566_PlaylistManager.class);
    localIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.FILENAME", "Audio537566_playlist.json");
    Audio537566_PlaylistManager.setSharedPlaylist(this.currentPlaylist);
    startService(localIntent);
  }

  private void startBlinking()
  {
    if (this.blinker != null)
      this.blinker.start();
  }

  /**
   * Stopping always leaves the label visible, but only when the label has been found.
   */
  private void stopBlinking()
  {
    if ((this.blinker != null) && (this.currentTimeView != null))
    {
      this.blinker.stop();
      this.currentTimeView.setVisibility(0);
    }
  }

  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  @Override
  public final void onItemClick(int paramInt)
  {
    if (paramInt < 0)
      return;
    playTrack(paramInt);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((this.currentPlaylist != null) && (this.currentPlaylist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.currentPlaylist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is added under the same condition startSetRingtone checks. The group id
      // is the action code and the item id is the track index.
      if ((this.canSetRingtone) && (isWifiOnly()))
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      if (this.canSetNotification)
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      if (this.canSetAlarm)
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      if (this.canShare)
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio537566_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    // Only request 50 (the write-settings screen) is handled. The pending request resumes only if
    // both pending values survived. A refused grant drops the request.
    if (paramInt1 == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingType != -1) && (this.pendingIndex != -1))
          setAsWithPermission(this.pendingType, this.pendingIndex);
      }
      else
      {
        this.pendingType = -1;
        this.pendingIndex = -1;
      }
    }
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View paramView)
  {
    if (paramView == null)
      return;
    int id = paramView.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.currentPlaylist);
        this.audioService.retryCount = 0;
        Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        // Play resumes at the playlist's current index, or at 0 without a playlist. The playlist
        // is handed to the service first so the index refers to it.
        localIntent.putExtra("com.prileZa.BestNewRingtones.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
        localIntent.putExtra("com.prileZa.BestNewRingtones.extra.PLAYER_TYPE", 0);
        startService(localIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    }
    else if (id == R.id.prev)
    {
      // Prev and next go through the service only when it plays this playlist. Otherwise just the
      // local current index moves and the list redraws, and no playback starts.
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.currentPlaylist != null)
      {
        this.currentPlaylist.previous();
        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.currentPlaylist != null)
      {
        this.currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      Playlist.RepeatMode localRepeatMode = getRepeatMode();
      // Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, and shows a
      // toast for the new mode.
      switch (localRepeatMode)
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    // Context items carry the track index as item id and the action as group id: 6 is info, 1 to 4
    // are ringtone, notification, alarm and share, 11 to 19 are cache and playback actions. Item
    // id -1 is not a track and goes to super.
    int i = paramMenuItem.getItemId();
    if (i == -1)
      return super.onContextItemSelected(paramMenuItem);
    int groupId = paramMenuItem.getGroupId();
    if (groupId == 6)
    {
      if (this.currentPlaylist != null)
      {
        AudioItem localAudioItem = this.currentPlaylist.getItem(i);
        if (localAudioItem != null)
        {
          // infoItem set here is read by onPrepareDialog(3), which starts the actual fetch.
          localAudioItem.type.isLiveStream();
          this.infoItem = localAudioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    case 1:
      if (this.canSetRingtone)
      {
        if (canWriteSettings())
          setAsWithPermission(1, i);
        else
          requestWriteSettings(1, i);
      }
      return true;
    case 2:
      if (this.canSetNotification)
      {
        if (canWriteSettings())
          setAsWithPermission(2, i);
        else
          requestWriteSettings(2, i);
      }
      return true;
    case 3:
      if (this.canSetAlarm)
      {
        if (canWriteSettings())
          setAsWithPermission(3, i);
        else
          requestWriteSettings(3, i);
      }
      return true;
    case 4:
      if (this.canShare)
      {
        Intent localIntent = null;
        if (this.currentPlaylist != null)
        {
          AudioItem localAudioItem = this.currentPlaylist.getItem(i);
          if (localAudioItem != null)
          {
            String str = nowPlayingText(localAudioItem);
            // An empty share text falls back to the station name for this theme.
            if (str.length() == 0)
              str = getString(R.string.listening_to, AppLabel.getName(this, this.themeId));
            localIntent = new Intent("android.intent.action.SEND");
            localIntent.setType("text/plain");
            localIntent.putExtra("android.intent.extra.TEXT", str);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        if (localIntent != null)
          startActivity(localIntent);
      }
      return true;
    case 11:
      if (this.currentPlaylist != null)
      {
        AudioItem localAudioItem = this.currentPlaylist.getItem(i);
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
        {
          // Each PendingIntent gets its own request code from IdGenerator. PendingIntents that
          // differ only in extras are otherwise treated as the same one, and one track's play
          // request would replace another's.
          int requestCode = IdGenerator.nextId();
          Playlist localPlaylist = this.currentPlaylist;
          String title = localAudioItem.title;
          // This intent plays track i of this playlist once the download completes. It carries the
          // playlist id, the manager's action prefix, and a PendingIntent that reloads the
          // playlist file, so the service can restore the playlist if the activity is gone.
          Intent localIntent1 = new Intent("com.prileZa.BestNewRingtones.audio.action.PLAY", null, this, AudioService.class);
          localIntent1.putExtra("com.prileZa.BestNewRingtones.extra.TRACK_INDEX", i);
          localIntent1.putExtra("com.prileZa.BestNewRingtones.extra.PLAYER_TYPE", 0);
          if (localPlaylist != null)
            localIntent1.putExtra("com.prileZa.BestNewRingtones.extra.PLAYLIST_ID", localPlaylist.id);
          localIntent1.putExtra("com.prileZa.BestNewRingtones.extra.PLAYLIST_MANAGER_PREFIX", Audio537566_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty()))
            localIntent1.putExtra("com.prileZa.BestNewRingtones.extra.TITLE", title);
          Intent localIntent2 = Audio537566_PlaylistManager.loadIntent(this, "Audio537566_playlist.json");
          localIntent1.putExtra("com.prileZa.BestNewRingtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), localIntent2, 0));
          PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode, localIntent1, 0);
          if (localPendingIntent == null)
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
            return true;
          }
          // A bound cache service is called directly. Otherwise it is started with a DOWNLOAD
          // intent carrying the same uri and autoplay request.
          if (this.audioCacheService != null)
          {
            this.audioCacheService.download(localAudioItem.uri, false, true, localPendingIntent);
          }
          else
          {
            Intent localIntent3 = new Intent("com.prileZa.BestNewRingtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            localIntent3.putExtra("com.prileZa.BestNewRingtones.extra.FROM_URI", localAudioItem.uri);
            localIntent3.putExtra("com.prileZa.BestNewRingtones.extra.AUTOPLAY", true);
            localIntent3.putExtra("com.prileZa.BestNewRingtones.extra.AUTOPLAY_INTENT", localPendingIntent);
            startService(localIntent3);
          }
          // break, unlike return, falls through to the analytics calls below. Groups 14 and 15 do
          // the same.
          break;
        }
      }
      return true;
    case 12:
      if (this.currentPlaylist != null)
      {
        AudioItem localAudioItem = this.currentPlaylist.getItem(i);
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
        {
          if (this.audioCacheService != null)
          {
            this.audioCacheService.enqueueDownload(localAudioItem.uri);
            return true;
          }
          Intent localIntent = new Intent("com.prileZa.BestNewRingtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          localIntent.putExtra("com.prileZa.BestNewRingtones.extra.FROM_URI", localAudioItem.uri);
          localIntent.putExtra("com.prileZa.BestNewRingtones.extra.AUTOPLAY", false);
          startService(localIntent);
        }
      }
      return true;
    case 13:
      if ((this.currentPlaylist != null) && (this.audioCacheService != null))
      {
        AudioItem localAudioItem = this.currentPlaylist.getItem(i);
        if (localAudioItem != null)
          this.audioCacheService.cancelDownload(localAudioItem.uri);
      }
      return true;
    case 14:
    case 15:
      playTrack(i);
      break;
    case 16:
      // Pause and stop act only when the chosen row is the current track of the playlist the
      // service is playing. Otherwise the item is consumed silently.
      if ((this.audioService != null) && (this.currentPlaylist != null) && (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())) && (this.currentPlaylist.isCurrentIndex(i)))
      {
        this.audioService.retryCount = 0;
        this.audioService.setAutoResume(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      return true;
    case 17:
      if ((this.audioService != null) && (this.currentPlaylist != null) && (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())) && (this.currentPlaylist.isCurrentIndex(i)))
      {
        this.audioService.retryCount = 0;
        this.audioService.setAutoResume(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      return true;
    case 18:
      if ((this.audioService != null) && (this.currentPlaylist != null))
      {
        boolean changed = false;
        // Restarting the current track of the playing playlist seeks the player to 0. For any
        // other track only the cached resume position is reset. The list is redrawn only if one of
        // the two happened.
        if ((this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())) && (this.currentPlaylist.isCurrentIndex(i)))
        {
          this.audioService.retryCount = 0;
          this.audioService.setAutoResume(false);
          this.audioService.seekTo(0);
          if (this.audioCacheService != null)
            this.audioCacheService.setProgress2(this.currentPlaylist.getUri(i), 0);
          changed = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setProgress2(this.currentPlaylist.getUri(i), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        }
      }
      return true;
    case 19:
      if (this.currentPlaylist != null)
      {
        AudioItem localAudioItem = this.currentPlaylist.getItem(i);
        if (localAudioItem != null)
        {
          if (this.audioCacheService != null)
          {
            this.audioCacheService.deleteCachedFile(localAudioItem.uri);
            return true;
          }
          Intent localIntent = new Intent("com.prileZa.BestNewRingtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          localIntent.putExtra("com.prileZa.BestNewRingtones.extra.FROM_URI", localAudioItem.uri);
          startService(localIntent);
        }
      }
      return true;
    default:
      return super.onContextItemSelected(paramMenuItem);
    }
    getEventName();
    getActivityTitleForAnalytics();
    return true;
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio537566_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated root keeps the id from its own layout file instead of
      // taking one from the stub. onToolbarSwatchReady looks up R.id.music_controls after
      // inflation.
      localViewStub.setInflatedId(-1);
      if (localViewStub.inflate() == null)
        localViewStub.setVisibility(8);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton localImageButton1 = (ImageButton)findViewById(R.id.prev);
    if (localImageButton1 != null)
      localImageButton1.setOnClickListener(this);
    ImageButton localImageButton2 = (ImageButton)findViewById(R.id.next);
    if (localImageButton2 != null)
      localImageButton2.setOnClickListener(this);
    ImageButton localImageButton3 = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton3 != null)
      localImageButton3.setOnClickListener(this);
    ImageButton localImageButton4 = (ImageButton)findViewById(R.id.indicator_repeat);
    if (localImageButton4 != null)
      localImageButton4.setOnClickListener(this);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // A fixed size lets the RecyclerView skip relayout when the adapter contents change.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.themeId == -1)
      this.themeId = AppLabel.getIndex(this);
    boolean bool;
    if (paramBundle != null)
    {
      bool = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = bool;
      this.lastBadUrl = paramBundle.getString("LastBad7Html");
      this.infoItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      // bool becomes true when a track-info fetch was in progress at save time, even if the dialog
      // flag was false.
      if (this.infoItem != null)
        bool = true;
      this.trackTitle = paramBundle.getString("TrackInfoTitle");
      this.trackAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackArtist = paramBundle.getString("TrackInfoArtist");
      this.trackYear = paramBundle.getString("TrackInfoYear");
      this.trackShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.refreshPending = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      bool = false;
    }
    Intent localIntent = getIntent();
    if (localIntent != null)
    {
      this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    this.pendingAutoPlay = false;
    // If the playlist manager is already loading, no second load starts. The expandable flags are
    // then derived only on a fresh start, because a restored bundle already holds them.
    if (!Audio537566_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio537566_track_types, R.array.Audio537566_track_files);
      if (this.playlistExpandable)
      {
        this.needRefresh = true;
        // Loads the saved playlist with a maximum age of 86400000 ms (24 hours) on a plain launch.
        // When the track-info dialog was showing or a track-info fetch was in progress, age 0 is
        // passed instead.
        startPlaylistLoad((!this.showingTrackInfo) && (!bool) ? 86400000L : 0L);
      }
      else
      {
        // A playlist needing no expansion is built synchronously from the resource arrays, with
        // the user's saved shuffle and repeat modes.
        Playlist.PlaylistExpander localPlaylistBuilder1 = new Playlist.PlaylistExpander(this);
        localPlaylistBuilder1.path = "Audio537566/playlist_965576_821325_537566";
        Playlist.PlaylistExpander localPlaylistBuilder2 = localPlaylistBuilder1.loadResources(this, R.array.Audio537566_track_files, R.array.Audio537566_track_titles, R.array.Audio537566_track_descriptions, R.array.Audio537566_track_types);
        localPlaylistBuilder2.expandMode = Playlist.ExpandMode.AUTOMATIC;
        localPlaylistBuilder2.shuffleMode = getShuffleMode();
        localPlaylistBuilder2.repeatMode = getRepeatMode();
        localPlaylistBuilder2.ownerClassName = getClass().getName();
        this.currentPlaylist = localPlaylistBuilder2.build();
        refreshList();
      }
    }
    else
    {
      if (paramBundle == null)
        this.needRefresh = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio537566_track_types, R.array.Audio537566_track_files));
      if (Audio537566_PlaylistManager.isExpanding(this))
        startRefresh();
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume while this screen is
    // in front.
    setVolumeControlStream(3);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null)
      this.displayRotation = localDisplay.getRotation();
    applyColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    switch (paramInt)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramDialogInterface, int which)
        {
          Audio537566.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          Audio537566.this.showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          // Cancelling the progress dialog interrupts the running fetch. The dialog is removed so
          // that a later showDialog(3) creates it again and onPrepareDialog starts a new fetch.
          if (Audio537566.this.infoTask != null)
          {
            Audio537566.this.infoTask.cancel(true);
            Audio537566.this.infoTask = null;
            Audio537566.this.infoItem = null;
            Audio537566.this.removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    default:
      return super.onCreateDialog(paramInt);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    if (this.showShareAction)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share stays on the toolbar.
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // The refresh action exists only for expandable playlists. Without it, refreshItem is null and
    // later start and stop calls just adjust refreshPending.
    if (this.needRefresh)
    {
      this.refreshItem = paramMenu.findItem(R.id.refresh);
      if (this.refreshPending)
        startRefresh();
    }
    else
    {
      this.refreshItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    if (this.infoTask != null)
    {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.infoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean handled;
    switch (paramMenuItem.getItemId())
    {
    case R.id.goto_current_track:
      if ((this.currentPlaylist != null) && (this.currentPlaylist.isValidIndex(this.currentPlaylist.getCurrentIndex())))
        this.layoutManager.scrollToPosition(this.currentPlaylist.getCurrentIndex());
      else
        Toast.makeText(this, R.string.no_current_track, 1).show();
      handled = true;
      break;
    case R.id.refresh:
      savePosition();
      startPlaylistExpand();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (this.currentPlaylist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.currentPlaylist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.currentPlaylist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      String str1 = "";
      // The share text prefers what the service is playing, skipping the no_track placeholder and
      // adding the stream uri. Next comes the playlist's current item. With neither, it falls back
      // to the station name.
      if ((this.audioService != null) && (this.audioService.isTrackLoaded()))
      {
        String str2 = this.audioService.getNowPlayingText();
        if ((str2 != null) && (str2.length() > 0) && (!str2.equals(getString(R.string.no_track))))
          str1 = getString(R.string.listening_to, str2);
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.hasUrl()))
        {
          if (str1.length() > 0)
            str1 = str1 + " ";
          str1 = str1 + localAudioItem.uri;
        }
      }
      else if ((this.currentPlaylist != null) && (this.currentPlaylist.getCurrentIndex() != -1))
      {
        str1 = nowPlayingText(this.currentPlaylist.getCurrentItem());
      }
      String str3 = str1.length() == 0 ? getString(R.string.listening_to, AppLabel.getName(this, this.themeId)) : str1;
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", str3);
      startActivity(localIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    if (!handled)
      return super.onOptionsItemSelected(paramMenuItem);
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    savePosition();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      // Each section's heading, divider and text are hidden (GONE) when its value is null or
      // empty, and shown again otherwise, because a reused dialog may still show a previous
      // track's sections.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView localTextView1 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (localTextView1 != null)
          localTextView1.setText((this.trackTitle != null) && (this.trackTitle.length() > 0) ? this.trackTitle : getString(R.string.track_has_no_title));
        View localView1 = this.trackInfoView.findViewById(R.id.artist_heading);
        View localView2 = this.trackInfoView.findViewById(R.id.artist_line);
        TextView localTextView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackArtist != null) && (this.trackArtist.length() > 0))
        {
          if (localView1 != null)
            localView1.setVisibility(0);
          if (localView2 != null)
            localView2.setVisibility(0);
          if (localTextView2 != null)
          {
            localTextView2.setText(this.trackArtist);
            localTextView2.setVisibility(0);
          }
        }
        else
        {
          if (localView1 != null)
            localView1.setVisibility(8);
          if (localView2 != null)
            localView2.setVisibility(8);
          if (localTextView2 != null)
            localTextView2.setVisibility(8);
        }
        View localView3 = this.trackInfoView.findViewById(R.id.album_heading);
        View localView4 = this.trackInfoView.findViewById(R.id.album_line);
        TextView localTextView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0))
        {
          if (localView3 != null)
            localView3.setVisibility(0);
          if (localView4 != null)
            localView4.setVisibility(0);
          if (localTextView3 != null)
          {
            localTextView3.setText(this.trackAlbum);
            localTextView3.setVisibility(0);
          }
        }
        else
        {
          if (localView3 != null)
            localView3.setVisibility(8);
          if (localView4 != null)
            localView4.setVisibility(8);
          if (localTextView3 != null)
            localTextView3.setVisibility(8);
        }
        View localView5 = this.trackInfoView.findViewById(R.id.year_heading);
        View localView6 = this.trackInfoView.findViewById(R.id.year_line);
        TextView localTextView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackYear != null) && (this.trackYear.length() > 0))
        {
          if (localView5 != null)
            localView5.setVisibility(0);
          if (localView6 != null)
            localView6.setVisibility(0);
          if (localTextView4 != null)
          {
            localTextView4.setText(this.trackYear);
            localTextView4.setVisibility(0);
          }
        }
        else
        {
          if (localView5 != null)
            localView5.setVisibility(8);
          if (localView6 != null)
            localView6.setVisibility(8);
          if (localTextView4 != null)
            localTextView4.setVisibility(8);
        }
        View localView7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View localView8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView localTextView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0))
        {
          if (localView7 != null)
            localView7.setVisibility(0);
          if (localView8 != null)
            localView8.setVisibility(0);
          if (localTextView5 != null)
          {
            localTextView5.setText(this.trackShoutcast);
            localTextView5.setVisibility(0);
          }
        }
        else
        {
          if (localView7 != null)
            localView7.setVisibility(8);
          if (localView8 != null)
            localView8.setVisibility(8);
          if (localTextView5 != null)
            localTextView5.setVisibility(8);
        }
        View localView9 = this.trackInfoView.findViewById(R.id.description_heading);
        View localView10 = this.trackInfoView.findViewById(R.id.description_line);
        TextView localTextView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackDescription != null) && (this.trackDescription.length() > 0))
        {
          if (localView9 != null)
            localView9.setVisibility(0);
          if (localView10 != null)
            localView10.setVisibility(0);
          if (localTextView6 != null)
          {
            localTextView6.setText(this.trackDescription);
            localTextView6.setVisibility(0);
            final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null)
            {
              // The scroll restore is posted so it runs after the dialog's views have been laid
              // out.
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  localScrollView.scrollTo(0, Audio537566.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (localView9 != null)
            localView9.setVisibility(8);
          if (localView10 != null)
            localView10.setVisibility(8);
          if (localTextView6 != null)
            localTextView6.setVisibility(8);
        }
      }
    }
    else if (paramInt == 3)
    {
      // Starts the fetch for dialog 3. A live stream whose uri equals lastBadUrl shows empty info
      // at once instead of fetching again. An asset, a file and a new live stream each get their
      // own task, stored in infoTask so it can be cancelled.
      AudioItem localAudioItem = this.infoItem;
      if (localAudioItem != null)
      {
        if (localAudioItem.type.isLiveStream())
        {
          if (isNewStream(localAudioItem.uri))
          {
            this.infoItem = localAudioItem;
            LiveMetadataCallback localLiveMetadataCallback = new LiveMetadataCallback(this, localAudioItem);
            StreamInfoTask localLiveMetadataTask = new StreamInfoTask(localLiveMetadataCallback);
            this.infoTask = localLiveMetadataTask;
            localLiveMetadataTask.execute(new String[] { localAudioItem.uri });
            return;
          }
          showTrackInfo(localAudioItem, StreamMetadata.empty());
          return;
        }
        this.infoItem = localAudioItem;
        FileInfoCallback localFileInfoCallback = new FileInfoCallback(this, localAudioItem);
        if (localAudioItem.isAsset())
        {
          AssetInfoTask localAssetInfoTask = new AssetInfoTask(localFileInfoCallback);
          this.infoTask = localAssetInfoTask;
          try
          {
            String str1 = localAudioItem.uri;
            // A restore while the playlist still loads knows no folder yet.
            String str2 = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
            // Asset paths are relative to the playlist folder, for example folder "tones" and uri
            // "a.mp3" give "tones/a.mp3". A null or empty folder uses the uri alone.
            String str3 = (str2 != null) && (!"".equals(str2)) ? str2 + "/" + str1 : str1;
            localAssetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(str3) });
          }
          catch (IOException localIOException)
          {
            // When the asset cannot be opened, the fetch state is cleared and the error is
            // reported through the handler instead of a task.
            localIOException.printStackTrace();
            this.infoTask = null;
            this.infoItem = null;
            if (this.handler != null)
              this.handler.post(new AssetErrorRunnable(this, localAudioItem));
          }
          return;
        }
        UrlInfoTask localFileInfoTask = new UrlInfoTask(localFileInfoCallback);
        this.infoTask = localFileInfoTask;
        localFileInfoTask.execute(new String[] { localAudioItem.uri });
        return;
      }
      // Showing dialog 3 without an infoItem, as after a restore that kept none, is reported
      // through NoItemRunnable.
      if (this.handler != null)
        this.handler.post(new NoItemRunnable(this));
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localMenuItem1 = paramMenu.findItem(R.id.shuffle_mode);
    if (localMenuItem1 != null)
    {
      SubMenu localSubMenu1 = localMenuItem1.getSubMenu();
      if (localSubMenu1 != null)
      {
        MenuItem localMenuItem2 = localSubMenu1.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (localMenuItem2 != null)
          localMenuItem2.setChecked(true);
      }
    }
    MenuItem localMenuItem3 = paramMenu.findItem(R.id.repeat_mode);
    if (localMenuItem3 != null)
    {
      SubMenu localSubMenu2 = localMenuItem3.getSubMenu();
      if (localSubMenu2 != null)
      {
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        int j = R.id.repeat_mode_off;
        switch (localRepeatMode)
        {
        case ONE_TRACK:
          j = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          j = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem localMenuItem4 = localSubMenu2.findItem(j);
        if (localMenuItem4 != null)
          localMenuItem4.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }

  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt)
    {
    // Setting the sound on a grant uses pendingIndex saved before the prompt. An empty result
    // array, as when the prompt is interrupted, sets nothing. Pending state is cleared in every
    // case.
    case 1:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        startSetRingtone(this.pendingIndex, 1);
      break;
    case 2:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        startSetRingtone(this.pendingIndex, 2);
      break;
    case 3:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
        startSetRingtone(this.pendingIndex, 4);
      break;
    default:
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    }
    this.pendingType = -1;
    this.pendingIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // On return to the screen, an expanded-but-unsaved playlist is expanded again. A saved one is
    // reloaded with the 24-hour maximum age.
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      LoadStatus localLoadStatus = Audio537566_PlaylistManager.readStatus(this);
      if (localLoadStatus == LoadStatus.EXPANDED)
      {
        startPlaylistExpand();
        return;
      }
      if (localLoadStatus == LoadStatus.SAVED)
        startPlaylistLoad(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Set during a configuration change and cleared on the next onPause.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (this.infoItem != null)
      paramBundle.putParcelable("GettingTrackInfo", this.infoItem);
    paramBundle.putString("LastBad7Html", this.lastBadUrl);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // Scroll position is captured only while the info dialog is on screen. Otherwise the last
    // stored value is saved.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackArtist);
    paramBundle.putString("TrackInfoYear", this.trackYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefresh);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getStreamType(this);
    // serviceBinding prevents a second bindService while the first is still connecting. Flag 1 is
    // Context.BIND_AUTO_CREATE.
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent localIntent = new Intent("com.prileZa.BestNewRingtones.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.prileZa.BestNewRingtones.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.audioConnection, 1);
    }
    // The cache service is bound while the screen is started; onStop unbinds it.
    bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
    // Each receiver is registered only when its field is null. onStop unregisters it and nulls the
    // field, which keeps start/stop pairs balanced.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.prileZa.BestNewRingtones.broadcast.STATE_CHANGED");
      localIntentFilter1.addAction("com.prileZa.BestNewRingtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter1.addAction("com.prileZa.BestNewRingtones.broadcast.POSITION_CHANGED");
      localIntentFilter1.addAction("com.prileZa.BestNewRingtones.broadcast.TRACK_CHANGED");
      localIntentFilter1.addAction("com.prileZa.BestNewRingtones.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter1);
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter localIntentFilter2 = new IntentFilter("com.prileZa.BestNewRingtones.SetRingtoneService.RINGTONE_SET");
      localIntentFilter2.addAction("com.prileZa.BestNewRingtones.SetRingtoneService.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, localIntentFilter2);
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter localIntentFilter3 = new IntentFilter("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter3.addAction("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter3.addAction("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter3.addAction("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter3.addAction("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.broadcast.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, localIntentFilter3);
    }
    updatePlayerState();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is written to disk on every stop unless a save is already running.
    if ((this.playlistExpandable) && (!Audio537566_PlaylistManager.isSaving(this)))
      savePlaylistFile();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Unbinding only after a bindService, connected or not, because unbindService on a connection
    // that is not bound throws.
    if ((this.serviceBound) || (this.serviceBinding))
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    unbindService(this.cacheConnection);
    this.cacheBound = false;
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Cached views are dropped so the next updatePlayerState and setTrackTitle look them up again.
    this.titleView = null;
    this.seekBar = null;
    stopRefresh();
  }

  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    // A swatch of -1 leaves the controls background unchanged. Icon colors are applied either way.
    if (paramInt1 != -1)
    {
      this.swatchColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null)
        localLinearLayout.setBackgroundColor(this.swatchColor);
    }
    applyColors(paramInt2);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      if (!"com.prileZa.BestNewRingtones.SetRingtoneService.RINGTONE_SET".equals(str1))
        "com.prileZa.BestNewRingtones.SetRingtoneService.ERROR".equals(str1);
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      boolean updateService = true;
      if ("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1))
      {
        // updateService is decided before currentPlaylist is replaced, so it compares the
        // service's playlist with the playlist shown until now. It is false when no service is
        // bound, or when the service holds a different playlist. A service with no playlist still
        // gets the new one.
        if ((Audio537566.this.audioService == null) || ((Audio537566.this.audioService.getPlaylist() != null) && (!Audio537566.this.audioService.getPlaylist().isSamePlaylist(Audio537566.this.currentPlaylist))))
          updateService = false;
        Playlist.RepeatMode localRepeatMode = Audio537566.this.getRepeatMode();
        Playlist.ShuffleMode localShuffleMode = Audio537566.this.getShuffleMode();
        Playlist localPlaylist = Audio537566_PlaylistManager.getSharedPlaylist();
        if (localPlaylist != null)
        {
          Audio537566.this.currentPlaylist = localPlaylist;
          // The loaded playlist takes its repeat and shuffle modes from the preferences read just
          // above, not from its stored values.
          Audio537566.this.currentPlaylist.repeatMode = localRepeatMode;
          Audio537566.this.currentPlaylist.shuffleMode = localShuffleMode;
          // Sync runs before the list is redrawn, so the service keeps its track position in the
          // new instance before any autoplay in refreshList can call playTrack.
          Audio537566.this.syncServicePlaylist(Audio537566.this.currentPlaylist);
          Audio537566.this.refreshList();
          Audio537566.this.updateModeIcons();
          // A freshly loaded playlist is written straight back to the same JSON file through the
          // shared-playlist slot.
          Audio537566.this.savePlaylistFile();
          if (updateService)
          {
            Audio537566.this.audioService.setPlaylist(Audio537566.this.currentPlaylist);
            Audio537566.this.audioService.retryCount = 0;
          }
          Audio537566.this.updatePlayerState();
          if ((Audio537566.this.audioService != null) && (Audio537566.this.isPlayingThisPlaylist()) && (Audio537566.this.audioService.getState() == AudioService.State.Paused))
            Audio537566.this.startBlinking();
        }
        return;
      }
      if ("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1))
      {
        // With no saved playlist to load, the list is rebuilt from the resource arrays instead.
        Audio537566.this.startPlaylistExpand();
        return;
      }
      if ("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1))
      {
        // Same order as the loaded case: decide about the service first, then swap in the expanded
        // playlist. The file is not saved here, because the expand intent already asked for
        // SAVE_AFTER_EXPANDING.
        if ((Audio537566.this.audioService == null) || ((Audio537566.this.audioService.getPlaylist() != null) && (!Audio537566.this.audioService.getPlaylist().isSamePlaylist(Audio537566.this.currentPlaylist))))
          updateService = false;
        Playlist.RepeatMode localRepeatMode = Audio537566.this.getRepeatMode();
        Playlist.ShuffleMode localShuffleMode = Audio537566.this.getShuffleMode();
        Playlist localPlaylist = Audio537566_PlaylistManager.getSharedPlaylist();
        if (localPlaylist != null)
        {
          Audio537566.this.currentPlaylist = localPlaylist;
          Audio537566.this.currentPlaylist.repeatMode = localRepeatMode;
          Audio537566.this.currentPlaylist.shuffleMode = localShuffleMode;
          Audio537566.this.syncServicePlaylist(Audio537566.this.currentPlaylist);
          Audio537566.this.refreshList();
          Audio537566.this.updateModeIcons();
          if (updateService)
          {
            Audio537566.this.audioService.setPlaylist(Audio537566.this.currentPlaylist);
            Audio537566.this.audioService.retryCount = 0;
          }
        }
        // The refresh indicator stops even when no shared playlist came back, so a failed
        // expansion does not leave it running.
        Audio537566.this.stopRefresh();
        return;
      }
      if ((!"com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1)) && ("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.broadcast.ERROR".equals(str1)))
      {
        String str2 = paramIntent.getStringExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.STATUS");
        if (str2 != null)
        {
          // The STATUS extra must name a LoadStatus constant, or valueOf throws. Only
          // ERROR_EXPANDING changes anything here: it stops the refresh indicator.
          LoadStatus localLoadStatus = LoadStatus.valueOf(str2);
          switch (localLoadStatus)
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            Audio537566.this.stopRefresh();
            return;
          default:
            return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      // All player broadcasts are ignored unless the service is playing this activity's playlist.
      if (!Audio537566.this.isPlayingThisPlaylist())
        return;
      if ("com.prileZa.BestNewRingtones.broadcast.STATE_CHANGED".equals(str))
      {
        String str1 = paramIntent.getStringExtra("com.prileZa.BestNewRingtones.extra.STATE");
        paramIntent.getIntExtra("com.prileZa.BestNewRingtones.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a State constant. A missing or unknown value makes
        // valueOf throw.
        switch (AudioService.State.valueOf(str1))
        {
        case Preparing:
          if (Audio537566.this.audioService != null)
            Audio537566.this.setTrackTitle(Audio537566.this.audioService.getNowPlayingText());
          Audio537566.this.updateControls(true);
          Audio537566.this.stopBlinking();
          if (Audio537566.this.seekBar != null)
            Audio537566.this.seekBar.setProgress(0);
          Audio537566.this.setCurrentTimeText("0:00");
          break;
        case Stopped:
          Audio537566.this.resetSeekBar();
          Audio537566.this.updateControls(false);
          Audio537566.this.stopBlinking();
          // On stop, a real title is blanked. The no_track text is left as it is.
          if ((Audio537566.this.statusText != null) && (!Audio537566.this.statusText.equals(Audio537566.this.getString(R.string.no_track))))
            Audio537566.this.setTrackTitle("");
          break;
        case Playing:
          Audio537566.this.updatePlayerState();
          Audio537566.this.updateControls(true);
          Audio537566.this.stopBlinking();
          break;
        case Paused:
          Audio537566.this.updateControls(false);
          Audio537566.this.startBlinking();
          break;
        default:
          break;
        }
        RecyclerView.Adapter localAdapter = Audio537566.this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
        return;
      }
      if ("com.prileZa.BestNewRingtones.broadcast.POSITION_CHANGED".equals(str))
      {
        if (Audio537566.this.seekBar != null)
        {
          int j = paramIntent.getIntExtra("com.prileZa.BestNewRingtones.extra.SEEK_POSITION", 0);
          Audio537566.this.seekBar.setProgress(j);
          Audio537566.this.setCurrentTimeText(TimeUtils.formatTime(j));
        }
        return;
      }
      if ("com.prileZa.BestNewRingtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str))
      {
        String str2 = paramIntent.getStringExtra("com.prileZa.BestNewRingtones.extra.NOW_PLAYING_TEXT");
        // A missing or empty now-playing text shows no_track. A non-empty one shows as blank while
        // the service is stopped and a real title is on screen.
        if ((str2 != null) && (str2.length() != 0))
        {
          if ((Audio537566.this.audioService != null) && (Audio537566.this.audioService.getState() == AudioService.State.Stopped) && (Audio537566.this.statusText != null) && (!Audio537566.this.statusText.equals(Audio537566.this.getString(R.string.no_track))))
            str2 = "";
        }
        else
        {
          str2 = Audio537566.this.getString(R.string.no_track);
        }
        Audio537566.this.setTrackTitle(str2);
        return;
      }
      if ((!"com.prileZa.BestNewRingtones.broadcast.TRACK_CHANGED".equals(str)) && ("com.prileZa.BestNewRingtones.broadcast.ERROR".equals(str)))
      {
        // A playback error message replaces the title line. TRACK_CHANGED is received but changes
        // nothing here.
        String str3 = paramIntent.getStringExtra("com.prileZa.BestNewRingtones.extra.ERROR_MESSAGE");
        if (str3 != null)
          Audio537566.this.setTrackTitle(str3);
      }
    }
  }

  /**
   * Reconciles each track's cache record with the files on disk and with what the service is
   * playing. It returns true when any record changed, so the list is redrawn only then.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio537566 activity;

    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      Playlist localPlaylist = this.activity.currentPlaylist;
      boolean bool = false;
      if ((localPlaylist != null) && (this.activity.audioCacheService != null))
      {
        boolean wifi = ConnectivityUtil.isConnected();
        boolean online = ConnectivityUtil.canDownload();
        if (this.activity.audioService != null)
        {
          boolean playingThis = this.activity.currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // When the service is on another playlist, AudioItem.empty() stands in for the current
          // item, so no track here counts as current.
          AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.currentPlaylist.size();
          bool = false;
          // isCancelled is checked per track, so cancelling the task in onStop stops it between
          // items.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = this.activity.currentPlaylist.getItem(i);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.uri;
              boolean isCurrent = localAudioItem.matches(currentItem);
              if (this.activity.audioCacheService.hasItem(uri))
              {
                CacheItem localCacheItem = this.activity.audioCacheService.getItem(uri);
                if (localCacheItem.cached)
                {
                  // A cached flag stays set only on Wi-Fi with the file present. Otherwise it is
                  // cleared.
                  if (!((wifi) && (this.activity.isCachedFileAvailable(localCacheItem.path))))
                  {
                    this.activity.audioCacheService.setCachedFlag(uri, false);
                    bool = true;
                  }
                }
                else if (localCacheItem.status == CacheItem.Status.DOWNLOADED)
                {
                  // A DOWNLOADED record becomes cached when on Wi-Fi with the file present.
                  // Otherwise its status drops to NONE.
                  if ((wifi) && (this.activity.isCachedFileAvailable(localCacheItem.path)))
                    this.activity.audioCacheService.setCachedFlag(uri, true);
                  else
                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                  bool = true;
                }
                CacheItem.Status localStatus = localCacheItem.status;
                // QUEUED downloads are enqueued again only while online, and only for cacheable,
                // non-live items.
                if ((online) && (localStatus == CacheItem.Status.QUEUED))
                {
                  if ((localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
                    this.activity.audioCacheService.enqueueDownload(localAudioItem.uri);
                }
                else if (((localStatus == CacheItem.Status.PLAYING) || (localStatus == CacheItem.Status.STREAMING)) && ((!playingThis) || (!isCurrent)))
                {
                  this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                  bool = true;
                }
              }
              if ((playingThis) && (isCurrent))
              {
                CacheItem.Status newStatus;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                    newStatus = CacheItem.Status.STREAMING;
                  else
                    newStatus = CacheItem.Status.PLAYING;
                }
                else
                {
                  // The current track's status mirrors the service: STREAMING or PLAYING while
                  // playing, PAUSED when paused. In any other state the record is left unchanged.
                  if (!this.activity.audioService.isPaused())
                    continue;
                  newStatus = CacheItem.Status.PAUSED;
                }
                this.activity.audioCacheService.setStatus(uri, newStatus);
                bool = true;
              }
            }
          }
        }
        else
        {
          // Without a bound player service, only the cached and downloaded flags are reconciled.
          int count = this.activity.currentPlaylist.size();
          bool = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = this.activity.currentPlaylist.getItem(i);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.uri;
              if (this.activity.audioCacheService.hasItem(uri))
              {
                CacheItem localCacheItem = this.activity.audioCacheService.getItem(uri);
                if (localCacheItem.cached)
                {
                  if ((wifi) && (this.activity.isCachedFileAvailable(localCacheItem.path)))
                    continue;
                  this.activity.audioCacheService.setCachedFlag(uri, false);
                }
                else
                {
                  if (localCacheItem.status != CacheItem.Status.DOWNLOADED)
                    continue;
                  if ((wifi) && (this.activity.isCachedFileAvailable(localCacheItem.path)))
                    this.activity.audioCacheService.setCachedFlag(uri, true);
                  else
                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                }
                bool = true;
              }
            }
          }
        }
      }
      else if (this.activity.currentPlaylist != null)
      {
        AudioCacheService localAudioCacheService = this.activity.audioCacheService;
      }
      return Boolean.valueOf(bool);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      // The list is redrawn only if the task was not cancelled and reported a change.
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }
}
