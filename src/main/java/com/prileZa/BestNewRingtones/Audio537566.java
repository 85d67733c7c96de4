/*
 * Shows one playlist as a list under a bar of playback controls, and drives playback through a
 * bound AudioService while a bound AudioCacheService tracks downloaded copies. The playlist is
 * either built inline from resource arrays or loaded, expanded and saved by
 * Audio537566_PlaylistManager. That manager returns it through a static shared slot and a local
 * broadcast, which PlaylistManagerReceiver turns into currentPlaylist, a service handover and a
 * list refresh. onStart binds both services and registers the receivers, and onStop undoes this,
 * so service references and cached views hold only in between. Row menus offer track info,
 * sharing, cache actions and setting system sounds behind a permission chain.
 */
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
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

/**
 * The activity is the click listener for the control buttons and also the row click and row
 * context-menu listener; refreshList passes this three times to the AudioListAdapter constructor
 * for those roles.
 */
public class Audio537566 extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener
{
  private static boolean defaultEnabled = true;
  /**
   * One resolver is shared by every instance of this screen; isParentReachable asks it whether the
   * parent screen can be reached with the "material" key.
   */
  private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();
  /**
   * Primary toolbar swatch color. It is set only when onToolbarSwatchReady receives a value other
   * than -1, and it is painted as the background of the music controls bar.
   */
  private int swatchColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is not found. Several places
   * compare it with the no_track string to decide whether to overwrite the title, and it is saved
   * and restored across recreation.
   */
  private String statusText;
  /**
   * Service instance taken from the binder in audioConnection. It is null before the first
   * connection and after onDestroy, and nearly every use checks for that first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Cache service obtained in cacheConnection. While it is null, the download and delete menu
   * actions start AudioCacheService with an intent instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Background reconcile of cache records. A new one starts on each cache connection, and onStop
   * cancels it.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Content view of the track info dialog. It is inflated each time onCreateDialog builds dialog
   * 2, filled by onPrepareDialog, and read by onSaveInstanceState for its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog's scroll view. showTrackInfo resets it to 0 for new info,
   * and onPrepareDialog reapplies it after layout, so a restored dialog opens where it was left.
   */
  int trackInfoScrollY;
  /**
   * Info dialog texts, filled by fillTrackInfo or restored from the bundle; onPrepareDialog hides
   * a section whenever its text is null or empty.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable,
   * and a non-null value after recreation counts as a pending fetch in onCreate.
   */
  AudioItem infoItem;
  /**
   * Running info fetch. It is cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask infoTask;
  /**
   * Compared with a stream uri in isNewStream, and carried through the instance state under
   * "LastBad7Html".
   */
  volatile String lastBadUrl;
  /**
   * True when the resource arrays describe a playlist the manager service must expand. It chooses
   * a load over the inline build in onCreate, and it enables saving the playlist file in onStop
   * and reloading it in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once a playlist and the service are both present. onCreate clears it,
   * and whichever of onServiceConnected or refreshList acts on it clears it again.
   */
  private boolean pendingAutoPlay;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item, held only while needRefresh is true; startRefresh swaps its action view for
   * a progress layout.
   */
  private MenuItem refreshItem;
  /**
   * Set when startRefresh runs before the menu exists. onCreateOptionsMenu replays the request
   * once the item is found, and the flag survives recreation through the bundle.
   */
  private boolean refreshPending;
  /**
   * Whether the refresh action belongs in the menu; onCreateOptionsMenu removes the item when this
   * is false.
   */
  private boolean needRefresh;
  /**
   * True while the track info dialog should be showing. The dialog's button and cancel clear it,
   * and onCreate passes a maximum age of 0 to startPlaylistLoad when it is set.
   */
  boolean showingTrackInfo;
  /**
   * Playlist shown in the list. Manager broadcasts replace it, and so does onServiceConnected when
   * the service already holds the same playlist, after which list and service share one instance
   * with its index and state.
   */
  private Playlist currentPlaylist;
  private AudioCacheControl cacheControl;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate resolves it with AppLabel.getIndex; the share fallback text looks up the app
   * name with it.
   */
  int themeId = -1;
  /**
   * Sound type 1, 2 or 3 and the row index waiting on a permission; -1 in both means nothing is
   * pending. Every end of the permission chain, whether granted, denied or cancelled, sets both
   * back to -1.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;
  /**
   * Read from PodcastPreferences on each onStart.
   */
  private StreamType playerType = StreamType.STREAM;
  /**
   * One toast reused by showToast, so a quick run of mode changes replaces the message instead of
   * queuing several toasts.
   */
  private Toast toast = null;
  /**
   * Starting tint values; applyColors overwrites both, first from onCreate and again from
   * onToolbarSwatchReady.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound turns true on connection. serviceBinding marks a bindService call that has not
   * been undone yet, so onStop unbinds even when the connection never arrived.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Gates for the context menu entries and their handlers. All start true, and nothing shown here
   * changes them.
   */
  private boolean canSetRingtone = true;
  private boolean canSetNotification = true;
  private boolean canSetAlarm = true;
  private boolean canShare = true;
  private boolean showShareAction = true;
  /**
   * Blink phase: the next tick shows the time label when this is true and hides it when it is
   * false.
   */
  private boolean blinkVisible = false;
  /**
   * Created together with the activity on the main thread, so runnables posted from fetch
   * callbacks run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured once in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Row to play, taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
   * consumed once, by onServiceConnected or by refreshList, whichever first sees both a playlist
   * and the service.
   */
  private int autoPlayTrack = -1;
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder service)
    {
      // The service object comes out of the binder's reference and is null-checked before every
      // state-dependent use below.
      Audio537566.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
      Audio537566.this.serviceBound = true;
      // Repaints the seek bar, times, title and buttons now that the service can be queried.
      Audio537566.this.updatePlayerState();
      // Connecting to a paused session of this playlist resumes the blinking time display.
      if ((Audio537566.this.audioService != null) && (Audio537566.this.isPlayingThisPlaylist()) && (Audio537566.this.audioService.getState() == AudioService.State.Paused))
        Audio537566.this.startBlinking();
      // The handover needs both a playlist and a service. When no playlist exists yet, the manager
      // broadcast later hands it over through syncServicePlaylist.
      if ((Audio537566.this.currentPlaylist != null) && (Audio537566.this.audioService != null))
      {
        Playlist localPlaylist = Audio537566.this.audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          // The service already holds this playlist, for example because it kept playing while the
          // screen was gone. The screen therefore adopts the service's instance and rebinds the
          // adapter to it, instead of overwriting what is playing.
          if (Audio537566.this.currentPlaylist.isSamePlaylist(localPlaylist))
          {
            Audio537566.this.currentPlaylist = localPlaylist;
            // Every handover of a playlist to the service in this class also sets retryCount to 0,
            // and usually disables autoplay. Keep the pair together when adding new handovers.
            Audio537566.this.audioService.retryCount = 0;
            Audio537566.this.audioService.setAutoResume(false);
            AudioListAdapter adapter = (AudioListAdapter)Audio537566.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(localPlaylist);
          }
        }
        else
        {
          // The service has no playlist or an empty one, so it takes the screen's.
          Audio537566.this.audioService.setPlaylist(Audio537566.this.currentPlaylist);
          Audio537566.this.audioService.retryCount = 0;
          Audio537566.this.audioService.setAutoResume(false);
        }
        // An explicit track from the intent wins over the generic autoplay of track 0. Both flags
        // are cleared, so autoplay happens at most once per request.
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
      // The shuffle and repeat icons follow the modes stored in preferences.
      Audio537566.this.updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      Audio537566.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder service)
    {
      // The current cache file name is set before the screen-specific file name is passed to
      // mergeAndDelete.
      Audio537566.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
      Audio537566.this.cacheBound = true;
      Audio537566.this.audioCacheService.setCurrentFile("audio_cache.dat");
      Audio537566.this.audioCacheService.mergeAndDelete("Audio537566_cache.dat");
      // A new task is created on every connection because an AsyncTask can run only once. activity
      // is assigned before execute because doInBackground reads it.
      Audio537566.this.cacheSyncTask = new CacheSyncTask();
      Audio537566.this.cacheSyncTask.activity = Audio537566.this;
      Audio537566.this.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      Audio537566.this.cacheBound = false;
      // The cacheControl reference is dropped together with the binding.
      Audio537566.this.cacheControl = null;
    }
  };
  /**
   * Flips the current-time label between VISIBLE and INVISIBLE. INVISIBLE keeps its layout space, so the controls do not shift while blinking.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio537566.this.currentTimeView != null)
      {
        if (Audio537566.this.blinkVisible)
          Audio537566.this.currentTimeView.setVisibility(View.VISIBLE);
        else
          Audio537566.this.currentTimeView.setVisibility(View.INVISIBLE);
        // The phase flips after it has been applied, so ticks alternate. stopBlinking ends on
        // VISIBLE no matter which phase is left here.
        Audio537566.this.blinkVisible = !Audio537566.this.blinkVisible;
      }
    }
  });
  /**
   * Self-scheduling one-second tick that moves the seek bar and the time label. It posts itself
   * again only while the service reports playing, so pausing or stopping ends the loop without an
   * explicit cancel.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((Audio537566.this.audioService != null) && (Audio537566.this.seekBar != null))
      {
        int position = Audio537566.this.audioService.getCurrentPosition();
        // getCurrentPosition returns -1 when there is no known position; the label then shows
        // 0:00.
        if (position != -1)
        {
          Audio537566.this.seekBar.setProgress(position);
          Audio537566.this.setCurrentTimeText(TimeUtils.formatTime(position));
        }
        else
        {
          Audio537566.this.seekBar.setProgress(position);
          Audio537566.this.setCurrentTimeText("0:00");
        }
        if (Audio537566.this.audioService.isPlaying())
          Audio537566.this.seekBar.postDelayed(Audio537566.this.progressUpdater, 1000L);
      }
    }
  };

  /**
   * Builds the text "title (details) uri" and wraps it in the listening_to string. Example: title
   * "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)", followed by a space
   * and the uri when hasUrl is true. With no title the uri alone is used, and with neither one the
   * format receives an empty string.
   */
  private String nowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // The parentheses appear only when at least one of album, artist or year is non-empty. The
        // parts keep the order album, artist, year and are joined by ", ".
        if ((hasAlbum) || (hasArtist) || (hasYear))
        {
          String details = title + " (";
          if (hasAlbum)
          {
            details = details + album;
            if (hasArtist)
              details = details + ", " + artist;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (!hasArtist)
          {
            // With only a year, the parentheses hold just the year, as in "Song (1999)".
            if (hasYear)
              details = details + year;
          }
          else
          {
            details = details + artist;
            if (hasYear)
              details = details + ", " + year;
          }
          title = details + ")";
        }
        if (item.hasUrl())
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        else
          text = title;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
          text = item.uri;
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Second step of the sound-setting chain, after write settings access. Type and index are stored
   * first because the dialog callbacks and onRequestPermissionsResult read them back instead of
   * receiving them as arguments.
   */
  private void setAsWithPermission(int type, int index)
  {
    this.pendingType = type;
    this.pendingIndex = index;
    // Without storage permission this method only starts a request and returns. The sound is set
    // later from onRequestPermissionsResult when the grant arrives.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When the system says a rationale is due, a confirm dialog explains first. Its single click
      // listener serves both buttons, so only BUTTON_POSITIVE goes on to the request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        DialogInterface.OnClickListener localOnClickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
              // The request code is the pending type 1 to 3, which onRequestPermissionsResult
              // switches on to know which sound to set.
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
          public final void onCancel(DialogInterface dialog)
          {
            Audio537566.this.pendingType = -1;
            Audio537566.this.pendingIndex = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), localOnClickListener, localOnCancelListener);
        return;
      }
      // No rationale is due, so the request goes out at once, again with the type as the request
      // code.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }
    // Menu types 1, 2 and 3 map to the ringtone, notification and alarm sound types.
    switch (type)
    {
    case 1:
      startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      startSetRingtone(index, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    // Cleared after a direct dispatch so that a later permission result cannot replay this
    // request.
    this.pendingType = -1;
    this.pendingIndex = -1;
  }

  /**
   * Asks the playlist manager to read the saved JSON file, passing maxAgeMillis as
   * MAX_AGE_MILLISECS. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED falls back to a full expand.
   */
  private void startPlaylistLoad(long maxAgeMillis)
  {
    Intent localIntent = new Intent("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.action.LOAD", null, this, Audio537566_PlaylistManager.class);
    localIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.FILENAME", "Audio537566_playlist.json");
    localIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(localIntent);
  }

  /**
   * StreamMetadata.empty() is compared by reference. For a live stream the title gets two line
   * separators and the stream's own title, for example "Radio", a blank line, then "Song". Artist,
   * album and year are always cleared here.
   */
  private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
  {
    String statistics;
    if ((metadata != null) && (metadata != StreamMetadata.empty()))
    {
      String separator = System.getProperty("line.separator");
      this.trackTitle = (metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title);
      // Five lines are joined by the line separator: online or offline (a non-zero status counts
      // as online), current and unique listeners, peak, maximum and bitrate, each formatted
      // through a string resource.
      statistics = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
          + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
          + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
          + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
          + getString(R.string.metadata_bitrate, metadata.bitrate);
    }
    else
    {
      this.trackTitle = item.title;
      statistics = "";
    }
    // The statistics go into trackShoutcast. Without metadata that field is empty, and the dialog
    // hides its section.
    this.trackShoutcast = statistics;
    this.trackArtist = "";
    this.trackAlbum = "";
    this.trackYear = "";
    this.trackDescription = item.description;
  }

  /**
   * A fetch callback may call this off the UI thread, so only the field clears run here and the
   * dialog work is posted to the handler. infoTask and infoItem are cleared first, so a state save
   * after this point does not restart the fetch.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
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
          // removeDialog drops the managed progress dialog, so its next showDialog goes through
          // onCreateDialog again.
          Audio537566.this.removeDialog(3);
          Audio537566.this.fillTrackInfo(item, metadata);
          // New info always opens at the top of the scroll view.
          Audio537566.this.trackInfoScrollY = 0;
          Audio537566.this.showingTrackInfo = true;
          Audio537566.this.showDialog(2);
          Audio537566.this.isNewStream(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL sets the shuffle drawable with the inactive tint, and SHUFFLE keeps the current
   * drawable with the active tint. Any other mode gets the shuffle drawable with the inactive
   * tint.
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
   * Applies a shuffle mode to both the screen's playlist and the service's, stores it, and shows a
   * toast when a message is given. A SHUFFLE request reshuffles the screen's playlist every time.
   * The service's playlist is reshuffled only when there is no screen playlist or its order
   * differs from the screen's.
   */
  private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String message)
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
        // Stored as the enum constant's name. getShuffleMode parses it back with valueOf, which
        // throws on a name that no longer exists, so the constants must keep their names.
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        // commit writes synchronously on the UI thread before the toast shows.
        localEditor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * OFF shows the plain repeat icon with the inactive tint. ONE_TRACK shows the repeat-one icon
   * and ALL_TRACKS the plain icon, and both end with the active tint applied at the bottom.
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

  /**
   * Unlike shuffle, the service takes the repeat mode through its own setter rather than through a
   * playlist field. The mode is stored under REPEAT_MODE with the same enum-name rule as
   * PLAYLIST_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String message)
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
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * One click listener serves both OK and Cancel, so callers must test which == BUTTON_POSITIVE.
   * Back or a touch outside the dialog goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  /**
   * Play and pause are mutually exclusive: one is VISIBLE, the other GONE. The pause
   * button is shown only if playing is true and the service is on this playlist.
   */
  private void updateControls(boolean isPlaying)
  {
    boolean playing = (isPlaying) && (isPlayingThisPlaylist());
    // The buttons are looked up lazily and kept once found; the lookup repeats on each call until
    // the view exists.
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (playing)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (playing)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True only with a bound cache service, a non-empty path, and a file at the location the service
   * resolves for that path. CacheSyncTask calls this from its background thread.
   */
  private boolean isCachedFileAvailable(String path)
  {
    return (this.audioCacheService != null) && (path != null) && (path.length() > 0) && (new File(this.audioCacheService.getPath(path)).exists());
  }

  /**
   * False for a null uri; otherwise true unless the uri equals lastBadUrl. onPrepareDialog fetches
   * live stream info only when this is true.
   */
  private boolean isNewStream(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastBadUrl));
  }

  /**
   * First step of the sound-setting chain, used when write settings access is missing. OK opens
   * the system screen for this package with request code 50, and onActivityResult continues into
   * setAsWithPermission once access is granted.
   */
  private void requestWriteSettings(int type, int index)
  {
    this.pendingType = type;
    this.pendingIndex = index;
    DialogInterface.OnClickListener localOnClickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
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
      public final void onCancel(DialogInterface dialog)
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
        // Reconciliation runs only when the service holds a playlist that is not equal to the new
        // one. If that playlist is not the same playlist either, the method returns without
        // handing anything over.
        if (!localPlaylist.isEqualTo(this.currentPlaylist))
        {
          if (!localPlaylist.isSamePlaylist(paramPlaylist))
            return;
          // The service's own index is trusted only if the item at that index in the new playlist
          // is the track actually playing. Otherwise the playing item is looked up in the new
          // playlist, first as an item and then by uri. -1 means not found.
          int i = localPlaylist.getCurrentIndex();
          // Example: the service is on index 4 of the old list, and the new list has a track
          // inserted earlier, so index 4 now holds a different item. indexOf then finds the
          // playing item at 5, and the new list's current index becomes 5.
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
          // An index of -1 or out of range leaves the new playlist's own current index unchanged.
          if (paramPlaylist.isValidIndex(i))
            paramPlaylist.setCurrentIndex(i);
        }
        paramPlaylist.playerState = this.audioService.getState();
      }
      // Reached when the service had no playlist, or after reconciliation. Like every handover,
      // this one resets retryCount.
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.retryCount = 0;
    }
  }

  private void showToast(String text)
  {
    // Null or empty text shows nothing. The toast is created once and only its text is swapped on
    // reuse.
    if ((text != null) && (text.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }

  /**
   * -1 means no color was given. The active color then becomes a text color readable on the
   * toolbar theme's color, and if the theme attribute is missing the previous active color stays.
   * The inactive color is a secondary shade derived from the toolbar color and the active color,
   * or equals the active color when there is no toolbar theme.
   */
  private void applyColors(int color)
  {
    if (color == -1)
    {
      int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getToolbarColor(this, theme));
        this.activeColor = color;
      }
    }
    else
    {
      this.activeColor = color;
    }
    this.inactiveColor = this.activeColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getToolbarColor(this, toolbarTheme), this.activeColor);
    // Playback buttons, title and times take the active color. Shuffle and repeat start with the
    // inactive tint until updateShuffleIcon or updateRepeatIcon retints an icon whose mode is on.
    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null)
      playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null)
      pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null)
      titleText.setTextColor(this.activeColor);
    TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null)
      currentTimeText.setTextColor(this.activeColor);
    ImageView prevIcon = (ImageView)findViewById(R.id.prev);
    if (prevIcon != null)
      prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    ImageView nextIcon = (ImageView)findViewById(R.id.next);
    if (nextIcon != null)
      nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null)
      shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null)
      repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    TextView totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null)
      totalTimeText.setTextColor(this.activeColor);
  }

  /**
   * Final step of the sound-setting chain. The checks run in order, and each failure shows a long
   * toast and stops: external storage mounted, a playlist, a valid row, not a live stream, and a
   * phone-capable device for ringtones. On success SetRingtoneService gets the item, the playlist
   * folder and the RingtoneManager type.
   */
  private void startSetRingtone(int index, int type)
  {
    if (!"mounted".equals(Environment.getExternalStorageState()))
    {
      // getTypeLabel throws for any type other than the three RingtoneManager constants, so
      // callers pass only those.
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
      return;
    }
    if (this.currentPlaylist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem localAudioItem;
    if (this.currentPlaylist.isValidIndex(index))
      localAudioItem = this.currentPlaylist.getItem(index);
    else
      localAudioItem = null;
    if (localAudioItem == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (localAudioItem.type.isLiveStream())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
      return;
    }
    // The ringtone is refused when isCellularPhone() is false; notification and alarm sounds are
    // not checked.
    if ((!isCellularPhone()) && (type == RingtoneManager.TYPE_RINGTONE))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent localIntent = new Intent(this, SetRingtoneService.class);
    localIntent.putExtra("com.prileZa.BestNewRingtones.SetRingtoneService.AUDIO_ITEM", localAudioItem);
    localIntent.putExtra("com.prileZa.BestNewRingtones.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
    localIntent.putExtra("com.prileZa.BestNewRingtones.SetRingtoneService.RINGTONE_TYPE", type);
    startService(localIntent);
  }

  private void setTotalTimeText(String text)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(text);
  }

  /**
   * Moves the playlist's current index first, then reads the item through the adapter, so index is
   * a list position. Without a service or an item nothing starts, although the index has already
   * moved.
   */
  private void playTrack(int index)
  {
    if (this.currentPlaylist != null)
      this.currentPlaylist.setCurrentIndex(index);
    AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
    AudioItem localAudioItem = adapter != null ? adapter.getItem(index) : null;
    if ((localAudioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.currentPlaylist);
      this.audioService.retryCount = 0;
      this.audioService.setAutoResume(false);
      // startService with the play action keeps the service running independently of the binding,
      // and the track index travels in the intent.
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.prileZa.BestNewRingtones.extra.TRACK_INDEX", index);
      startService(localIntent);
      // Forces the next setTrackTitle to look up the title view again.
      this.titleView = null;
      // With no binding yet, one is made with the same intent and onServiceConnected repaints the
      // player; when already bound, the repaint happens right away.
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(localIntent, this.audioConnection, BIND_AUTO_CREATE);
        return;
      }
      updatePlayerState();
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  /**
   * Always returns "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  private String getTypeLabel(int type)
  {
    int label;
    switch (type)
    {
    case RingtoneManager.TYPE_ALARM:
      label = R.string.alarm_sound;
      break;
    case RingtoneManager.TYPE_RINGTONE:
      label = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      label = R.string.notification_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(label);
  }

  /**
   * statusText is updated before the view lookup, so the text survives a missing title view and
   * can be saved and restored.
   */
  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.titleView == null)
      this.titleView = ((TextView)findViewById(R.id.track_title));
    if (this.titleView != null)
      this.titleView.setText(title);
  }

  /**
   * Asks the manager to rebuild the playlist from the resource arrays. A shell playlist with path,
   * current modes and owner class is placed in the manager's shared slot before the intent goes
   * out, and the intent asks for a save after expanding. Unlike the LOADED handler, the EXPANDED
   * handler does not call savePlaylistFile. The spinner starts at once and stops on
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void startPlaylistExpand()
  {
    Intent localIntent = new Intent("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio537566_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio537566/playlist_965576_821325_537566";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio537566_PlaylistManager.setSharedPlaylist(expander.build());
    localIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio537566_track_files);
    localIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio537566_track_titles);
    localIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio537566_track_descriptions);
    localIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio537566_track_types);
    localIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.FILENAME", "Audio537566_playlist.json");
    localIntent.putExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    startRefresh();
  }

  /**
   * Binds currentPlaylist to the list, creating the adapter on first use. The scroll position
   * comes from "listIndex", which savePosition writes.
   */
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
      AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(this.currentPlaylist);
    }
    SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      int position = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(position);
    }
    // Autoplay happens only when the service is stopped, or paused on another playlist. A service
    // that is playing, or paused on this playlist, is left alone. autoPlayTrack is cleared whether
    // or not it played.
    if ((this.currentPlaylist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean matches = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!matches)))
          playTrack(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      }
      else
      {
        // Without a pending autoplay the method returns before touching pendingAutoPlay.
        if (!this.pendingAutoPlay)
          return;
        boolean matches = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!matches)))
          playTrack(0);
      }
      this.pendingAutoPlay = false;
    }
  }

  /**
   * Named preferences file for the shuffle and repeat modes. It is separate from getPreferences,
   * which is keyed to this activity class and holds the list scroll, player state and current
   * track.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.prileZa.BestNewRingtones.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The stored name defaults to "OFF" when the key is absent, so a missing key yields OFF. The
   * fallbacks to the playlist or the service run only if the preferences object is null.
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
   * Same lookup as getRepeatMode, with the key PLAYLIST_MODE and SEQUENTIAL as the default.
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
   * Records the first fully visible row, or 0 when no row is fully visible (-1), together with the
   * playlist's player state and current index. onPause and the refresh action call it.
   */
  private void savePosition()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
        position = 0;
      SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", position);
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

  /**
   * True only when the service and a playlist both exist and the service's playlist is the same
   * playlist as the screen's. The controls, seeking and the broadcast receiver all depend on this.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.currentPlaylist != null) && (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * From the M release on, writing system settings needs a user grant; earlier releases always
   * allow it.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * True when there is no TelephonyManager or the phone type is not PHONE_TYPE_NONE, so a
   * device with a phone radio returns true. Ringtone setting is offered and allowed only when this
   * is true.
   */
  private boolean isCellularPhone()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * With the menu item present, the progress layout goes in now. Otherwise the request is parked
   * in refreshPending for onCreateOptionsMenu.
   */
  private void startRefresh()
  {
    if (this.refreshItem != null)
    {
      MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
      this.refreshPending = false;
    }
    else
    {
      this.refreshPending = true;
    }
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

  /**
   * Repaints the whole control bar from the service. The seek bar is looked up on every call
   * because onStop clears the cached reference.
   */
  private void updatePlayerState()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar == null)
      return;
    // When the service is playing this playlist, seeking is enabled and, if a track is loaded, the
    // maximum and position come from the service. The title is replaced only when none exists yet
    // or it reads no_track, so text set by broadcasts is not overwritten.
    if ((this.audioService != null) && (isPlayingThisPlaylist()))
    {
      this.seekBar.setEnabled(true);
      if (this.audioService.isTrackLoaded())
      {
        this.seekBar.setMax(this.audioService.getDuration());
        if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
          setTrackTitle(this.audioService.getNowPlayingText());
        int position = this.audioService.getCurrentPosition();
        String time;
        if (position != -1)
        {
          this.seekBar.setProgress(position);
          time = TimeUtils.formatTime(position);
        }
        else
        {
          this.seekBar.setProgress(0);
          time = "0:00";
        }
        setCurrentTimeText(time);
        int duration = this.audioService.getDuration();
        setTotalTimeText(duration != -1 ? TimeUtils.formatTime(duration) : "0:00");
        // Starts the one-second progress loop, which ends itself once playback stops.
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
        public final void onProgressChanged(SeekBar paramSeekBar, int progress, boolean fromUser)
        {
          // Only user drags matter. The service seeks only when it is on this playlist, while the
          // label follows the drag either way.
          if ((fromUser) && (Audio537566.this.audioService != null))
          {
            if (Audio537566.this.isPlayingThisPlaylist())
              Audio537566.this.audioService.seekTo(progress);
            Audio537566.this.setCurrentTimeText(TimeUtils.formatTime(progress));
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
    // Not playing this playlist: everything is disabled and zeroed, no_track is shown, blinking
    // stops and the rows redraw.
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
   * Publishes currentPlaylist through the manager's shared slot, then asks the manager to write
   * the JSON file.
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
   * Does nothing until the time view is known, since the label must be made visible again after
   * the last blink.
   */
  private void stopBlinking()
  {
    if ((this.blinker != null) && (this.currentTimeView != null))
    {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Reads both modes from preferences and repaints their icons.
   */
  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * Negative positions are ignored; any other position plays that row.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0)
      return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id encodes the action and the item id the row position, and onContextItemSelected
   * decodes both. The info entry (group 6) appears only for an existing item, and the ringtone
   * entry also needs a phone-capable device.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int position)
  {
    if ((this.currentPlaylist != null) && (this.currentPlaylist.isValidIndex(position)))
    {
      AudioItem localAudioItem = this.currentPlaylist.getItem(position);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.canSetRingtone) && (isCellularPhone()))
        paramContextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (this.canSetNotification)
        paramContextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (this.canSetAlarm)
        paramContextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (this.canShare)
        paramContextMenu.add(4, position, 0, R.string.audio_context_menu_share);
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

  /**
   * Request code 50 comes from requestWriteSettings. If access is now granted and both pending
   * values are set, the chain continues to the storage permission step; otherwise the pending
   * request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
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
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play hands the screen's playlist to the service and starts its current index, or 0 without a
   * playlist. It needs an already connected service and does not bind.
   */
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
      // When the service plays this playlist, the skip is sent to it. Otherwise only the list's
      // current index moves and the rows redraw, without starting playback; with no playlist an
      // error toast shows.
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
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
      // state.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
      // step.
      Playlist.RepeatMode localRepeatMode = getRepeatMode();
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

  /**
   * The item id is the row index, and -1 passes the item to the base class. Groups 1 to 3 run the
   * sound-setting chain, asking for write settings access first and storage permission second.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();
    if (i == -1)
      return super.onContextItemSelected(paramMenuItem);
    int groupId = paramMenuItem.getGroupId();
    // Track info: the item goes into infoItem and progress dialog 3 is shown, whose
    // onPrepareDialog starts the fetch.
    if (groupId == 6)
    {
      if (this.currentPlaylist != null)
      {
        AudioItem localAudioItem = this.currentPlaylist.getItem(i);
        if (localAudioItem != null)
        {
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
      // The share text comes from nowPlayingText of the chosen row, with the app name in the
      // listening_to string as the fallback. Errors show a toast and send nothing.
      if (this.canShare)
      {
        Intent localIntent = null;
        if (this.currentPlaylist != null)
        {
          AudioItem localAudioItem = this.currentPlaylist.getItem(i);
          if (localAudioItem != null)
          {
            String shareText = nowPlayingText(localAudioItem);
            if (shareText.length() == 0)
              shareText = getString(R.string.listening_to, AppLabel.getName(this, this.themeId));
            localIntent = new Intent("android.intent.action.SEND");
            localIntent.setType("text/plain");
            localIntent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (localIntent != null)
          startActivity(localIntent);
      }
      return true;
    // Download, then play. A PendingIntent that starts AudioService on this row goes to the cache
    // service as the autoplay intent. It carries the playlist id, the manager's action prefix, the
    // title and a nested PendingIntent that reloads the playlist file. Live streams and items that
    // cannot be downloaded are skipped.
    case 11:
      if (this.currentPlaylist != null)
      {
        AudioItem localAudioItem = this.currentPlaylist.getItem(i);
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
        {
          // Each PendingIntent gets a new request code. With flags 0 the system would otherwise
          // return an existing PendingIntent for a matching intent and keep its old extras.
          int requestCode = IdGenerator.nextId();
          Playlist localPlaylist = this.currentPlaylist;
          String title = localAudioItem.title;
          Intent playIntent = new Intent("com.prileZa.BestNewRingtones.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.prileZa.BestNewRingtones.extra.TRACK_INDEX", i);
          playIntent.putExtra("com.prileZa.BestNewRingtones.extra.PLAYER_TYPE", 0);
          if (localPlaylist != null)
            playIntent.putExtra("com.prileZa.BestNewRingtones.extra.PLAYLIST_ID", localPlaylist.id);
          playIntent.putExtra("com.prileZa.BestNewRingtones.extra.PLAYLIST_MANAGER_PREFIX", Audio537566_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty()))
            playIntent.putExtra("com.prileZa.BestNewRingtones.extra.TITLE", title);
          Intent playlistLoadIntent = Audio537566_PlaylistManager.loadIntent(this, "Audio537566_playlist.json");
          playIntent.putExtra("com.prileZa.BestNewRingtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
          PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (localPendingIntent == null)
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
          if (this.audioCacheService != null)
          {
            this.audioCacheService.download(localAudioItem.uri, false, true, localPendingIntent);
          }
          else
          {
            Intent downloadIntent = new Intent("com.prileZa.BestNewRingtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.prileZa.BestNewRingtones.extra.FROM_URI", localAudioItem.uri);
            downloadIntent.putExtra("com.prileZa.BestNewRingtones.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.prileZa.BestNewRingtones.extra.AUTOPLAY_INTENT", localPendingIntent);
            startService(downloadIntent);
          }
          // After a started download the switch exits through break, so the trailing calls below
          // also run.
          break;
        }
      }
      return true;
    // Queues a download without autoplay, directly when the cache service is bound and by intent
    // otherwise.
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
    // Cancelling needs a bound cache service; without one nothing happens.
    case 13:
      if ((this.currentPlaylist != null) && (this.audioCacheService != null))
      {
        AudioItem localAudioItem = this.currentPlaylist.getItem(i);
        if (localAudioItem != null)
          this.audioCacheService.cancelDownload(localAudioItem.uri);
      }
      return true;
    // Both groups play the row and then run the trailing calls.
    case 14:
    case 15:
      playTrack(i);
      break;
    // Pause here and stop in group 17 apply only when the row is the service's current track on
    // this playlist. Both reset retryCount and autoresume first.
    case 16:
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
    // Restart from the beginning. For the playing row the service seeks to 0 and the stored
    // progress is zeroed; for other rows only the stored progress is zeroed, which needs the cache
    // service. The rows redraw only if something changed.
    case 18:
      if ((this.audioService != null) && (this.currentPlaylist != null))
      {
        boolean changed = false;
        if ((this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist())) && (this.currentPlaylist.isCurrentIndex(i)))
        {
          this.audioService.retryCount = 0;
          this.audioService.setAutoResume(false);
          this.audioService.seekTo(0);
          if (this.audioCacheService != null)
            this.audioCacheService.setProgress(this.currentPlaylist.getUri(i), 0);
          changed = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setProgress(this.currentPlaylist.getUri(i), 0);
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
    // Deletes the cached copy, directly or through an intent to the cache service.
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

  /**
   * Order matters here: the controls stub is inflated before any button lookup, and the recycler
   * and layout manager exist before refreshList can run further down.
   */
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
      // NO_ID lets the inflated root keep the id from its own layout file instead of taking one
      // from the stub. onToolbarSwatchReady looks up R.id.music_controls after
      // inflation.
      localViewStub.setInflatedId(View.NO_ID);
      // A stub that inflates to nothing is hidden.
      if (localViewStub.inflate() == null)
        localViewStub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // themeId is resolved only while it is still -1.
    if (this.themeId == -1)
      this.themeId = AppLabel.getIndex(this);
    boolean trackInfoPending;
    // Restores the info dialog texts, its open flag, any pending fetch item and the refresh flags
    // that onSaveInstanceState wrote.
    if (paramBundle != null)
    {
      trackInfoPending = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadUrl = paramBundle.getString("LastBad7Html");
      this.infoItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      // trackInfoPending becomes true when a track-info fetch was in progress at save time, even
      // if the dialog flag was false.
      if (this.infoItem != null)
        trackInfoPending = true;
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
      trackInfoPending = false;
    }
    Intent localIntent = getIntent();
    if (localIntent != null)
    {
      this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    this.pendingAutoPlay = false;
    // If the manager is not already loading, this decides how the playlist arrives. An expandable
    // playlist is loaded from file by the manager; otherwise it is built here from the resource
    // arrays and shown at once.
    if (!Audio537566_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio537566_track_types, R.array.Audio537566_track_files);
      if (this.playlistExpandable)
      {
        this.needRefresh = true;
        // Loads the saved playlist with a maximum age of one day on a plain launch.
        // When the track-info dialog was showing or a track-info fetch was in progress, age 0 is
        // passed instead.
        startPlaylistLoad((!this.showingTrackInfo) && (!trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        // Inline build from the arrays of files, titles, descriptions and types, with the stored
        // modes and this class as owner.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio537566/playlist_965576_821325_537566";
        expander = expander.loadResources(this, R.array.Audio537566_track_files, R.array.Audio537566_track_titles, R.array.Audio537566_track_descriptions, R.array.Audio537566_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        this.currentPlaylist = expander.build();
        refreshList();
      }
    }
    else
    {
      // A load is already running, so its broadcast will deliver the playlist. Without saved state
      // the flags are recomputed, and an expand in progress shows the spinner.
      if (paramBundle == null)
        this.needRefresh = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio537566_track_types, R.array.Audio537566_track_files));
      if (Audio537566_PlaylistManager.isExpanding(this))
        startRefresh();
    }
    // The volume keys change media volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // The content ad goes into contentAdLayout, and onDelayedAdLoad repeats this later.
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null)
      this.displayRotation = localDisplay.getRotation();
    // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
    applyColors(-1);
  }

  /**
   * Managed dialogs: onCreateDialog builds each one once, and onPrepareDialog fills it on every
   * showDialog. Dialog 2 shows track info, and dialog 3 is the indeterminate progress shown while
   * info is fetched.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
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
      // Cancelling the progress dialog cancels the fetch, forgets the item so it is not restored,
      // and removes the dialog.
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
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
      return super.onCreateDialog(id);
    }
  }

  /**
   * When showShareAction is set, the share item always shows on the toolbar with its icon;
   * otherwise it is removed. The refresh item is kept only while needRefresh is true, and a parked
   * spinner request is replayed.
   */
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
        // Share stays on the toolbar.
        localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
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
    // The inflater and a false flag go to the base class's own menu setup.
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any info fetch and drops the service reference; the unbinding already happened in
   * onStop.
   */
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

  /**
   * Refresh saves the scroll position, then expands the playlist from resources again. The repeat
   * choices need a playlist; without one the item goes to the base class.
   */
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
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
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
    // The share text prefers the service's now-playing text when a track is loaded, skipping the
    // no_track text, and appends the item's uri when it has one. Without a loaded track, the
    // list's current item goes through nowPlayingText. An empty result falls back to the app name.
    case R.id.share:
      String text = "";
      if ((this.audioService != null) && (this.audioService.isTrackLoaded()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
          text = getString(R.string.listening_to, nowPlaying);
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.hasUrl()))
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + localAudioItem.uri;
        }
      }
      else if ((this.currentPlaylist != null) && (this.currentPlaylist.getCurrentIndex() != -1))
      {
        text = nowPlayingText(this.currentPlaylist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppLabel.getName(this, this.themeId)) : text;
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", shareText);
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

  /**
   * The position is saved on every pause so refreshList can restore it.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePosition();
    this.retainingInstance = false;
  }

  /**
   * For dialog 2, each section (heading, line and text) is shown or hidden as a unit depending on
   * whether its field is non-empty. For dialog 3, the info fetch starts every time it is shown.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog paramDialog)
  {
    super.onPrepareDialog(id, paramDialog);
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        // An empty or missing title shows track_has_no_title.
        if (titleText != null)
          titleText.setText((this.trackTitle != null) && (this.trackTitle.length() > 0) ? this.trackTitle : getString(R.string.track_has_no_title));
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackArtist != null) && (this.trackArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackYear != null) && (this.trackYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackDescription != null) && (this.trackDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null)
            {
              // The scroll waits for a post so it applies after the dialog's views are laid out.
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
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      AudioItem localAudioItem = this.infoItem;
      if (localAudioItem != null)
      {
        // Live stream info is fetched only when isNewStream is true. Otherwise the info dialog
        // shows at once with empty metadata, which fillTrackInfo treats as having no statistics.
        if (localAudioItem.type.isLiveStream())
        {
          if (isNewStream(localAudioItem.uri))
          {
            this.infoItem = localAudioItem;
            LiveMetadataCallback localLiveMetadataCallback = new LiveMetadataCallback(this, localAudioItem);
            StreamInfoTask streamInfoTask = new StreamInfoTask(localLiveMetadataCallback);
            this.infoTask = streamInfoTask;
            streamInfoTask.execute(new String[] { localAudioItem.uri });
            return;
          }
          showTrackInfo(localAudioItem, StreamMetadata.empty());
          return;
        }
        this.infoItem = localAudioItem;
        FileInfoCallback localFileInfoCallback = new FileInfoCallback(this, localAudioItem);
        // Bundled assets are opened by path, and everything else is fetched by uri. Each task
        // reports through a FileInfoCallback that holds this activity and the item.
        if (localAudioItem.isAsset())
        {
          AssetInfoTask localAssetInfoTask = new AssetInfoTask(localFileInfoCallback);
          this.infoTask = localAssetInfoTask;
          try
          {
            String uri = localAudioItem.uri;
            // A restore while the playlist still loads knows no folder yet.
            String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
            // Example: folder "Audio537566" and uri "a.mp3" give "Audio537566/a.mp3". A null or
            // empty folder leaves the uri as the path.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            localAssetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
          }
          catch (IOException localIOException)
          {
            // On failure the fetch is forgotten and an error runnable is posted instead of the
            // info dialog.
            localIOException.printStackTrace();
            this.infoTask = null;
            this.infoItem = null;
            if (this.handler != null)
              this.handler.post(new AssetErrorRunnable(this, localAudioItem));
          }
          return;
        }
        UrlInfoTask urlInfoTask = new UrlInfoTask(localFileInfoCallback);
        this.infoTask = urlInfoTask;
        urlInfoTask.execute(new String[] { localAudioItem.uri });
        return;
      }
      // With no item to inspect, a runnable posted to the handler reports that instead.
      if (this.handler != null)
        this.handler.post(new NoItemRunnable(this));
    }
  }

  /**
   * Each time the menu is prepared, the submenu entries matching the stored shuffle and repeat
   * modes are checked.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem shuffleItem = paramMenu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null)
      {
        MenuItem shuffleChoice = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleChoice != null)
          shuffleChoice.setChecked(true);
      }
    }
    MenuItem repeatItem = paramMenu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null)
      {
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        int repeatChoiceId = R.id.repeat_mode_off;
        switch (localRepeatMode)
        {
        case ONE_TRACK:
          repeatChoiceId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          repeatChoiceId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem repeatChoice = repeatMenu.findItem(repeatChoiceId);
        if (repeatChoice != null)
          repeatChoice.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }

  /**
   * The request codes are the pending types 1 to 3. A grant sets the sound for pendingIndex; a
   * denial or an empty result sets nothing and shows nothing. Both pending values are cleared in
   * every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        startSetRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        startSetRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        startSetRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingType = -1;
    this.pendingIndex = -1;
  }

  /**
   * On return to an expandable playlist, the manager's stored status decides. EXPANDED starts a
   * new expand, SAVED reloads the file with DAY_IN_MILLIS as the age limit, and any other status
   * does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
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
        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
    // Marks that the instance is being retained across a configuration change; onPause clears the
    // flag.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * infoItem is written only when set, so a null after restore means no fetch was pending. The
   * scroll offset is read from the live dialog only while it is showing; otherwise the key is
   * absent and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (this.infoItem != null)
      paramBundle.putParcelable("GettingTrackInfo", this.infoItem);
    paramBundle.putString("LastBad7Html", this.lastBadUrl);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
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
    // The stream type is read again on each start, so a changed preference applies on return.
    this.playerType = PodcastPreferences.getStreamType(this);
    // serviceBinding prevents a second bindService while the first is still connecting.
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      // Binding with the START action and player type 0 creates the service if needed
      // (BIND_AUTO_CREATE); onStop unbinds it.
      this.serviceBinding = true;
      Intent localIntent = new Intent("com.prileZa.BestNewRingtones.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.prileZa.BestNewRingtones.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.audioConnection, BIND_AUTO_CREATE);
    }
    // The cache service is bound while the screen is started; onStop unbinds it.
    bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
    // Each receiver is registered only when its field is null, and onStop clears the fields, so a
    // start without a stop never registers twice. The local broadcast manager delivers only
    // broadcasts sent within this app.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter("com.prileZa.BestNewRingtones.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.prileZa.BestNewRingtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.prileZa.BestNewRingtones.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.prileZa.BestNewRingtones.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.prileZa.BestNewRingtones.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.prileZa.BestNewRingtones.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.prileZa.BestNewRingtones.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
    }
    // Paints the controls from the service's current state. If the service is not bound yet,
    // onServiceConnected repaints them.
    updatePlayerState();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving, then releases everything
   * onStart took: the sync task, both bindings and the three receivers. The cached title and seek
   * bar references are dropped, so the next start looks them up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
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
    // The cache binding is made on every onStart, so it is released here without a check.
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
    this.titleView = null;
    this.seekBar = null;
    stopRefresh();
  }

  /**
   * A primary color of -1 means no swatch and leaves the bar background alone. The secondary
   * color, which may also be -1, goes through applyColors.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
  {
    if (primaryColor != -1)
    {
      this.swatchColor = primaryColor;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null)
        localLinearLayout.setBackgroundColor(this.swatchColor);
    }
    applyColors(secondaryColor);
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

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!"com.prileZa.BestNewRingtones.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.prileZa.BestNewRingtones.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Receives the manager's results. LOADED and EXPANDED adopt the shared playlist with the stored
   * modes applied, sync the service and refresh the list. NOT_LOADED falls back to a full expand,
   * and an ERROR with status ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      boolean updateService = true;
      if ("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before currentPlaylist is replaced. The service receives the new playlist again
        // only if it exists and either holds no playlist or holds the one this screen was showing,
        // so a service busy with another playlist is not redirected.
        if ((Audio537566.this.audioService == null) || ((Audio537566.this.audioService.getPlaylist() != null) && (!Audio537566.this.audioService.getPlaylist().isSamePlaylist(Audio537566.this.currentPlaylist))))
          updateService = false;
        // The modes come from preferences and replace the ones read from the file, so the user's
        // stored choices win over the saved playlist.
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
          // The loaded playlist is written back through the manager.
          Audio537566.this.savePlaylistFile();
          if (updateService)
          {
            Audio537566.this.audioService.setPlaylist(Audio537566.this.currentPlaylist);
            Audio537566.this.audioService.retryCount = 0;
          }
          Audio537566.this.updatePlayerState();
          // Same blink rule as when the service connects.
          if ((Audio537566.this.audioService != null) && (Audio537566.this.isPlayingThisPlaylist()) && (Audio537566.this.audioService.getState() == AudioService.State.Paused))
            Audio537566.this.startBlinking();
        }
        return;
      }
      if ("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio537566.this.startPlaylistExpand();
        return;
      }
      if ("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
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
        Audio537566.this.stopRefresh();
        return;
      }
      if ((!"com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.prileZa.BestNewRingtones.Audio537566.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = paramIntent.getStringExtra("com.prileZa.BestNewRingtones.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // The STATUS extra must name a LoadStatus constant, or valueOf throws.
          LoadStatus localLoadStatus = LoadStatus.valueOf(status);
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

  /**
   * Every broadcast is ignored unless the service is playing this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!Audio537566.this.isPlayingThisPlaylist())
        return;
      if ("com.prileZa.BestNewRingtones.broadcast.STATE_CHANGED".equals(action))
      {
        String state = paramIntent.getStringExtra("com.prileZa.BestNewRingtones.extra.STATE");
        paramIntent.getIntExtra("com.prileZa.BestNewRingtones.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a State constant. A missing or unknown value makes
        // valueOf throw.
        switch (AudioService.State.valueOf(state))
        {
        // Preparing shows the new title, the pause button and a zeroed position. Stopped zeroes
        // the bar, shows play, stops blinking and blanks any real title. Playing repaints from the
        // service, and Paused shows play and starts blinking.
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
        // The rows are redrawn after every state change.
        RecyclerView.Adapter localAdapter = Audio537566.this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
        return;
      }
      if ("com.prileZa.BestNewRingtones.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio537566.this.seekBar != null)
        {
          // The position defaults to 0 when the extra is missing.
          int position = paramIntent.getIntExtra("com.prileZa.BestNewRingtones.extra.SEEK_POSITION", 0);
          Audio537566.this.seekBar.setProgress(position);
          Audio537566.this.setCurrentTimeText(TimeUtils.formatTime(position));
        }
        return;
      }
      if ("com.prileZa.BestNewRingtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = paramIntent.getStringExtra("com.prileZa.BestNewRingtones.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. Real text that arrives while the service is stopped and a
        // real title is showing becomes empty instead.
        if ((text != null) && (text.length() != 0))
        {
          if ((Audio537566.this.audioService != null) && (Audio537566.this.audioService.getState() == AudioService.State.Stopped) && (Audio537566.this.statusText != null) && (!Audio537566.this.statusText.equals(Audio537566.this.getString(R.string.no_track))))
            text = "";
        }
        else
        {
          text = Audio537566.this.getString(R.string.no_track);
        }
        Audio537566.this.setTrackTitle(text);
        return;
      }
      if ((!"com.prileZa.BestNewRingtones.broadcast.TRACK_CHANGED".equals(action)) && ("com.prileZa.BestNewRingtones.broadcast.ERROR".equals(action)))
      {
        // An error message replaces the title; TRACK_CHANGED passes through with no action.
        String message = paramIntent.getStringExtra("com.prileZa.BestNewRingtones.extra.ERROR_MESSAGE");
        if (message != null)
          Audio537566.this.setTrackTitle(message);
      }
    }
  }

  /**
   * Reconciles cache records with disk, connectivity and playback on a background thread, reading
   * the activity's fields directly, and returns whether any record changed. onPostExecute redraws
   * the list only in that case and only if the task was not cancelled.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio537566 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist localPlaylist = this.activity.currentPlaylist;
      boolean changed = false;
      if ((localPlaylist != null) && (this.activity.audioCacheService != null))
      {
        // Connectivity is sampled once per run, so a change during the loop waits for the next
        // run.
        boolean connected = ConnectivityUtil.isConnected();
        boolean canDownload = ConnectivityUtil.canDownload();
        if (this.activity.audioService != null)
        {
          boolean playingThis = this.activity.currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // The status updates for the current item below also require playingThis, so the value
          // used here while another playlist plays never marks a row.
          AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.currentPlaylist.size();
          changed = false;
          // The loop checks isCancelled on every row, so the cancel in onStop ends it early.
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
                  // A cached flag stays set only while connected with the file present. Otherwise
                  // it is cleared.
                  if (!((connected) && (this.activity.isCachedFileAvailable(localCacheItem.path))))
                  {
                    this.activity.audioCacheService.setCachedFlag(uri, false);
                    changed = true;
                  }
                }
                else if (localCacheItem.status == CacheItem.Status.DOWNLOADED)
                {
                  // A DOWNLOADED record becomes cached when connected with the file present.
                  // Otherwise its status drops to NONE.
                  if ((connected) && (this.activity.isCachedFileAvailable(localCacheItem.path)))
                    this.activity.audioCacheService.setCachedFlag(uri, true);
                  else
                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                  changed = true;
                }
                CacheItem.Status localStatus = localCacheItem.status;
                // Queued downloads are enqueued again when downloading is allowed, except for live
                // streams and items that cannot be downloaded. A PLAYING or STREAMING record that
                // is not the current track of this playlist is reset to STOPPED.
                if ((canDownload) && (localStatus == CacheItem.Status.QUEUED))
                {
                  if ((localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
                    this.activity.audioCacheService.enqueueDownload(localAudioItem.uri);
                }
                else if (((localStatus == CacheItem.Status.PLAYING) || (localStatus == CacheItem.Status.STREAMING)) && ((!playingThis) || (!isCurrent)))
                {
                  this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // The current track gets STREAMING or PLAYING while playing and PAUSED while paused;
              // in any other state, continue skips it unchanged.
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
                  if (!this.activity.audioService.isPaused())
                    continue;
                  newStatus = CacheItem.Status.PAUSED;
                }
                this.activity.audioCacheService.setStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the service, only the cached flag and DOWNLOADED records are reconciled.
          // Nothing is enqueued and no playback status is touched.
          int count = this.activity.currentPlaylist.size();
          changed = false;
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
                  if ((connected) && (this.activity.isCachedFileAvailable(localCacheItem.path)))
                    continue;
                  this.activity.audioCacheService.setCachedFlag(uri, false);
                }
                else
                {
                  if (localCacheItem.status != CacheItem.Status.DOWNLOADED)
                    continue;
                  if ((connected) && (this.activity.isCachedFileAvailable(localCacheItem.path)))
                    this.activity.audioCacheService.setCachedFlag(uri, true);
                  else
                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * doInBackground always returns a Boolean, so the cast and the unboxing hold.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed.booleanValue()) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }
}
