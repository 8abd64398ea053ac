/*
 * Runs a soundboard screen that lists a playlist, plays tracks through a bound audio service and
 * shows each track's download cache state through a bound cache service. The playlist is either
 * built in onCreate from resource arrays or, when expandable, loaded, expanded and saved by a
 * playlist manager service that reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers four local receivers, and
 * onStop saves the playlist, cancels the cache sync pass, unbinds and unregisters them, so the two
 * methods must stay paired. The playlist field is shared by receivers, service callbacks and click
 * handlers, and syncWithServicePlaylist keeps the service's copy, current index and shuffle
 * history aligned with it. Context menu requests to set a sound go through the WRITE_SETTINGS and
 * storage permission flows before the item is handed to SetRingtoneService.
 */
package com.evretec.laser.sounds;

import android.Manifest;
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
import android.content.res.Resources;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the item-click and item-context-menu
 * listener for PlaylistAdapter; refreshList hands this activity to the adapter when it creates it.
 */
public class Audio366366 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	// Broadcast Receiver cho Audio service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Ignores every broadcast unless this screen's playlist matches the one the service holds,
		 * so events from another playlist's playback never touch these rows or this seek bar.
		 * STATE_CHANGED redraws the rows and reinitialises the bar; POSITION_CHANGED moves the
		 * bar, or initialises it when none has been found yet; ERROR shows the message as status
		 * text.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
				return;
			if ("com.evretec.laser.sounds.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.evretec.laser.sounds.extra.STATE");
				intent.getIntExtra("com.evretec.laser.sounds.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				// initSeekBar re-reads the duration, which can change when a new track is
				// prepared, and restarts or stops the one-second progress updates and the blinking
				// time to match the new state.
				initSeekBar();
			}
			else if ("com.evretec.laser.sounds.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.evretec.laser.sounds.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(formatTime(pos));
				}
				else
				{
					initSeekBar();
				}
			}
			else if ("com.evretec.laser.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				updateNowPlayingText();
			}
			else if ("com.evretec.laser.sounds.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.evretec.laser.sounds.broadcast.ERROR".equals(action))
			{
				// A broadcast without a message leaves the current status text in place.
				String error = intent.getStringExtra("com.evretec.laser.sounds.extra.ERROR_MESSAGE");
				if (error != null)
					setStatusText(error);
			}
		}
	}

	/**
	 * Every cache broadcast, whatever its action, only starts a new cache sync pass, so the rows
	 * pick up the changed download state on the next redraw.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateCacheStatus();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.evretec.laser.sounds.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.evretec.laser.sounds.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	// Đồng bộ trạng thái cache của từng bài trong playlist
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The activity whose playlist and services the pass reads; updateCacheStatus sets it
		 * before execute, and doInBackground dereferences it without a null check.
		 */
		Audio366366 activity;

		/**
		 * Walks the playlist off the UI thread and reconciles each item's cache entry with the
		 * files on storage and with the player state, returning true when any entry changed so
		 * onPostExecute redraws the list. Each iteration checks isCancelled, so the cancel in
		 * onStop ends the loop between items. With no playlist or no cache service the result is
		 * false and nothing is touched.
		 */
		@Override
		protected final Object doInBackground(final Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;

			if (currentPlaylist != null && activity.cacheService != null)
			{
				// Storage counts as readable when mounted read-write or read-only; when it is
				// neither, every file check below fails, so flagged items lose their cached flag
				// and DOWNLOADED items drop back to NONE.
				String state = Environment.getExternalStorageState();
				boolean isSdReadable = Environment.MEDIA_MOUNTED.equals(state) ||
					Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

				// Only gates starting downloads for QUEUED items; the file reconciliation below
				// runs whether or not downloads are allowed.
				boolean canDownload = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// The service's current item only counts when the service plays this playlist;
					// otherwise the comparison runs against AudioItem.empty(), and the play-status
					// updates further down also require currentIsPlaying.
					boolean currentIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem current;
					if (currentIsPlaying)
						current = activity.audioService.getCurrentItem();
					else
						current = AudioItem.empty();

					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String itemUriString = item.uri;
						boolean isCurrent;
						// URIs are compared after normalizeUri and without regard to case, so two
						// spellings that normalise to the same text count as the same track; a
						// null URI on either side means the item is not current.
						if (current != null && item.uri != null && current.uri != null)
							isCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
						else
							isCurrent = false;

						if (activity.cacheService.hasItem(itemUriString))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(itemUriString);
							// Two markers are reconciled here, the cached flag and the DOWNLOADED
							// status. A flagged item whose file is gone loses the flag; an
							// unflagged DOWNLOADED item gains the flag when its file exists, or
							// falls back to NONE when it does not, and either case marks the pass
							// as changed.
							if (cacheItem.cached)
							{
								// Nếu file cache không còn thì reset về trạng thái không có
								if (!(isSdReadable && activity.isCachedFileExists(cacheItem.fileName)))
								{
									activity.cacheService.setItemFlag(itemUriString, false);
									result = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								if (isSdReadable && activity.isCachedFileExists(cacheItem.fileName))
									activity.cacheService.setItemFlag(itemUriString, true);
								else
									activity.cacheService.setItemStatus(itemUriString, CacheItem.Status.NONE);
								result = true;
							}

							CacheItem.Status status = cacheItem.status;
							// A QUEUED item starts downloading only when downloads are allowed,
							// the item is downloadable and it is not a live stream; none of these
							// conditions changes the result flag.
							if (canDownload && status == CacheItem.Status.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.cacheService.download(item.uri);
							}
							else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) &&
								(!currentIsPlaying || !isCurrent))
							{
								// A row still showing PLAYING or STREAMING is set to STOPPED when
								// the service plays another playlist or another item, so a row
								// does not keep a playing status after playback moved elsewhere.
								activity.cacheService.setItemStatus(itemUriString, CacheItem.Status.STOPPED);
								result = true;
							}
						}

						// The current item's status mirrors the service: STREAMING or PLAYING
						// while playing, depending on isStreaming, and PAUSED while paused. A
						// stopped service changes nothing here, and this runs even for an item
						// without a cache entry.
						if (currentIsPlaying && isCurrent)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.cacheService.setItemStatus(itemUriString, CacheItem.Status.STREAMING);
								else
									activity.cacheService.setItemStatus(itemUriString, CacheItem.Status.PLAYING);
								result = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setItemStatus(itemUriString, CacheItem.Status.PAUSED);
								result = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file reconciliation runs; no download
					// is started and no play status is touched.
					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String itemUriString = item.uri;
						if (activity.cacheService.hasItem(itemUriString))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(itemUriString);
							if (cacheItem.cached)
							{
								// continue skips the result flag, so an item whose file is still
								// there does not cause a redraw.
								if (isSdReadable && activity.isCachedFileExists(cacheItem.fileName))
									continue;
								activity.cacheService.setItemFlag(itemUriString, false);
							}
							else
							{
								// Only DOWNLOADED items without the flag need checking; any other
								// status is left as it is.
								if (cacheItem.status != CacheItem.Status.DOWNLOADED)
									continue;
								if (isSdReadable && activity.isCachedFileExists(cacheItem.fileName))
									activity.cacheService.setItemFlag(itemUriString, true);
								else
									activity.cacheService.setItemStatus(itemUriString, CacheItem.Status.NONE);
							}
							result = true;
						}
					}
				}
			}

			return result;
		}

		/**
		 * Runs on the UI thread and redraws the rows only when the pass changed something and was
		 * not cancelled. The cast relies on doInBackground returning a Boolean on every path,
		 * which it does.
		 */
		@Override
		protected final void onPostExecute(final Object obj)
		{
			Boolean result = (Boolean)obj;
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Applies results from the playlist manager service: a loaded or expanded playlist replaces
	 * the screen's playlist, a failed load starts an expansion, and an expansion error stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.evretec.laser.sounds.Audio366366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Kiểm tra xem có cần cập nhật playlist đang dùng trong player hay không
				boolean needUpdateService = false;
				// Evaluated against the old playlist before it is replaced below: the service is
				// marked for the new playlist when it held none or was playing the one this screen
				// showed.
				if (audioService != null &&
					(audioService.getPlaylist() == null ||
					 audioService.getPlaylist().matches(playlist)))
				{
					needUpdateService = true;
				}

				// Read before the swap, so the loaded playlist takes the modes this screen
				// currently uses rather than whatever was stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio366366_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Aligns the new playlist's current index and shuffle history with what the
					// service is playing before the rows are drawn, so the highlighted row stays
					// on the playing track.
					syncWithServicePlaylist(playlist);

					refreshList();

					// A freshly loaded playlist is written back through the manager; the expanded
					// branch below has no such call, and expandPlaylist's request carries
					// SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (needUpdateService)
					{
						audioService.setPlaylist(playlist);
						audioService.updateMode = 1;
					}

					onPlaylistLoaded();
					initSeekBar();
					updateCacheStatus();
				}
			}
			else if ("com.evretec.laser.sounds.Audio366366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A playlist the manager could not load is rebuilt by an expand request built from
				// this screen's resource arrays; the result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.evretec.laser.sounds.Audio366366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Kiểm tra xem có cần cập nhật playlist đang dùng trong player hay không
				boolean needUpdateService = false;
				if (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist)))
				{
					needUpdateService = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio366366_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshList();

					if (needUpdateService)
					{
						audioService.setPlaylist(playlist);
						audioService.updateMode = 1;
					}

					updateCacheStatus();
				}

				// The spinner stops whether or not the manager returned a playlist.
				stopRefreshAnimation();
			}
			else if ("com.evretec.laser.sounds.Audio366366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.evretec.laser.sounds.Audio366366.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.evretec.laser.sounds.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a string that names no
					// PlaylistStatus constant; only ERROR_EXPANDING has an effect, stopping the
					// spinner that expandPlaylist started.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Keys under which onSaveInstanceState stores track-info, refresh and status state; onCreate
	 * reads the same keys back after recreation.
	 */
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	/**
	 * Stored in the shared preferences file named after SoundBoardActivity, not in the instance
	 * state, so the repeat mode outlives the activity.
	 */
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Group ids of context menu entries. onCreateItemContextMenu adds the ringtone, notification,
	 * alarm and share groups with the row position as item id, and onContextItemSelected
	 * dispatches on the group.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_SHOW_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_QUEUE_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_QUEUE_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_QUEUE_STOP = 13;
	private static final int CONTEXT_MENU_GROUP_STREAM_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_STREAM_PLAY_CACHED = 15;
	private static final int CONTEXT_MENU_GROUP_CONTROL_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_CONTROL_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET_ITEM = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_FILE = 19;

	/**
	 * Request codes given to requestPermissions and kept in pendingRequestCode; saveItemToStorage
	 * and onRequestPermissionsResult map each one to a RingtoneManager type.
	 */
	private static final int PERMISSION_CODE_SET_RINGTONE = 1;
	private static final int PERMISSION_CODE_SET_NOTIFICATION = 2;
	private static final int PERMISSION_CODE_SET_ALARM = 3;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean flagPending = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the material theme is in use.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	/**
	 * Last status line text, kept so onSaveInstanceState can store it and onCreate can show it
	 * again.
	 */
	private String trackStatusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; the bind completes asynchronously after
	 * onStart, so callers check it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the cache service connecting until onStop or a disconnection; updateCacheStatus
	 * only starts a pass while it is true.
	 */
	private boolean cacheServiceConnected;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The most recently started sync pass, cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, filled by showTrackInfo or the TrackInfoTask callback,
	 * read by onPrepareDialog and saved across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; when it comes back non-null after recreation, onCreate
	 * treats track info as in progress.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL that isNewErrorHtml compares against; restored from instance state in onCreate.
	 */
	volatile String lastErrorHtml;
	/**
	 * True when the playlist comes through the playlist manager; onStop then saves it and
	 * onRestart checks the manager's status.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to play once both the playlist and the audio service are ready; refreshList
	 * and onServiceConnected consume it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set by onRetainCustomNonConfigurationInstance, which the framework calls when recreating the
	 * activity for a configuration change, and cleared at the end of onPause; onUserLeaveHint and
	 * onDestroy do not stop playback while it is set.
	 */
	private boolean configurationChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
	 * starts the spinner once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private DownloadTask pendingDownload;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int toolbarSwatchColor;
	/**
	 * Position of this class in activity_000_classes, found in onCreate and used to look up the
	 * title for share text; -1 when the class is not listed.
	 */
	int activityIndex = -1;
	/**
	 * Permission request code and row waiting for a permission or settings result; -1 means
	 * nothing is pending. Both are set and reset together.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int savedPosition = -536870913;
	private int savedDuration = -536870913;
	/**
	 * playerServiceConnected turns true only when the connection callback arrives;
	 * playerServiceDoBindService marks that bindService was called, and onStop unbinds only when
	 * it is set.
	 */
	private boolean playerServiceConnected = false;
	private boolean playerServiceDoBindService = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean showShareAction = false;
	private boolean currentTimeVisible = false;
	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted to it can
	 * touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; onPause compares it to the current rotation.
	 */
	private int rotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra, or -1; consumed once by refreshList or
	 * onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Player connection: adopts the service's playlist when it matches this screen's, otherwise
	 * hands the service this screen's playlist, then runs any pending auto play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((LocalBinder)service).serviceRef.get();
			playerServiceConnected = true;
			initSeekBar();

			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0)
				{
					// When the service already plays a matching playlist, its instance replaces
					// this screen's, so both share one current index and one shuffle state.
					if (playlist.matches(p))
					{
						playlist = p;
						audioService.updateMode = 1;
						audioService.setPlayWhenReady(updateCacheStatus());
						updateCacheStatus();

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(p);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.updateMode = 1;
					audioService.setPlayWhenReady(updateCacheStatus());
				}
				updateCacheStatus();

				// A track named in the launching intent takes precedence over the generic auto
				// play of track 0, and both requests are cleared so neither repeats on a later
				// connection.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
					return;
				}

				if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			playerServiceConnected = false;
		}
	};

	/**
	 * Cache connection: selects the shared cache file, merges this screen's own cache file into it
	 * and starts a sync pass.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
			cacheServiceConnected = true;

			String cacheFilename = "audio_cache.dat";
			if (cacheFilename.length() > 0)
			{
				// A service with no map loads the shared file; one whose active file has another
				// name saves that file first, or selects the shared file with the second argument
				// true when no name is active.
				if (cacheService.cacheMap == null)
					cacheService.selectCacheFile(cacheFilename, false);
				else if (!cacheFilename.equals(cacheService.currentFilename))
				{
					if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0)
					{
						cacheService.selectCacheFile(cacheFilename, true);
					}
					else
					{
						// Lưu file hiện tại rồi chuyển sang file mới
						AudioCacheService.registerMap(cacheService.currentFilename, cacheService.cacheMap);
						cacheService.saveCache(cacheService.currentFilename);

						cacheService.selectCacheFile(cacheFilename, false);
					}
				}
			}

			String loadName = "Audio366366_cache.dat";
			if (loadName.length() > 0)
			{
				// Gộp cache cũ vào cache chung nếu file đó còn dùng được
				if (!AudioCacheService.isMarkedNotFound(cacheService, loadName) &&
					!loadName.equals(cacheService.currentFilename))
				{
					// The merge runs in AudioCacheLoader as a started service, asked to merge this
					// screen's own cache file into the shared one and then delete it.
					Intent i = new Intent(cacheService, AudioCacheLoader.class);
					i.putExtra("com.evretec.laser.sounds.extra.FILENAME", loadName);
					i.putExtra("com.evretec.laser.sounds.extra.MERGE_AND_DELETE", true);
					cacheService.startService(i);
				}
			}

			updateCacheStatus();
		}

		// Called when the connection is lost without an unbind; updateCacheStatus then starts
		// nothing because the connected flag is already false.
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceConnected = false;
			pendingDownload = null;
			updateCacheStatus();
		}
	};

	/**
	 * currentTimeVisible holds the visibility applied on the next tick and is flipped after each
	 * one, so repeated ticks alternate the time view between visible and invisible.
	 */
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
				currentTimeVisible = !currentTimeVisible;
			}
		}
	});

	/**
	 * Copies the service position into the bar and time text and reschedules itself one second
	 * later only while playing, so the chain ends by itself on pause or stop. A position of -1
	 * shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}

				// With no seek bar yet, it is initialised instead, and initSeekBar runs this update
				// again once the bar is found.
				initSeekBar();
			}
		}
	};

	/**
	 * A swatch of -1 carries no colour, and the previous toolbar colour is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor)
	{
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;
		}
	}

	/**
	 * Sets up the list, restores track-info and refresh state, and then either asks the playlist
	 * manager for the playlist or builds it from resources; the services are bound later, in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio366366_activity_title);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The activity's position in activity_000_classes is found by comparing full class names.
		// Example: with package "com.evretec.laser.sounds" and entry "Audio366366", it matches
		// "com.evretec.laser.sounds.Audio366366". If nothing matches, it stays -1.
		if (activityIndex == -1)
		{
			String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
			String fullName = this.getClass().getName();
			String prefixName = getPackageName() + ".";
			final int len = activityNames.length;
			int foundIndex = -1;
			for (int i = 0; i < len; i++)
			{
				String activityName = activityNames[i];
				String fullActivityName = prefixName + activityName;
				if (fullName.equals(fullActivityName))
				{
					foundIndex = i;
					break;
				}
			}

			activityIndex = foundIndex;
		}

		// Đang hiện hoặc đang lấy thông tin bài hát
		boolean startDownloadTrackInfo;
		// Track info is fetched again after recreation when the dialog was showing or a fetch was
		// under way.
		if (savedInstanceState != null)
		{
			startDownloadTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = startDownloadTrackInfo;

			lastErrorHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);

			trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (trackInfoItem != null)
			{
				startDownloadTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			trackStatusText = savedInstanceState.getString(STATUS_TEXT);
			if (trackStatusText != null)
				setStatusText(trackStatusText);

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);

			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			startDownloadTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent, which leaves auto play off.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so only the refresh state and the spinner are set here.
		if (!Audio366366_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A maximum age of 0 is used while track info is being restored. Otherwise a saved
				// playlist up to the manager's default age, 24 h, is accepted.
				long maxAgeMilliseconds = 0;
				if (!showingTrackInfo && !startDownloadTrackInfo)
				{
					maxAgeMilliseconds = Audio366366_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS;
				}
				loadPlaylist(maxAgeMilliseconds);
			}
			else
			{
				// A non-expandable playlist is built synchronously from four resource arrays, so
				// the rows can be drawn before any service connects.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio366366/playlist_0";
				expander.expanderState = Playlist.PlaylistExpander.ExpanderState.RESOURCES;

				Resources r = getResources();
				String[] fileArray = r.getStringArray(R.array.Audio366366_track_files);
				String[] titleArray = r.getStringArray(R.array.Audio366366_track_titles);
				String[] descArray = r.getStringArray(R.array.Audio366366_track_descriptions);
				String[] typeArray = r.getStringArray(R.array.Audio366366_track_types);

				expander.setTracks(fileArray, titleArray, descArray, typeArray);

				expander.sortOrder = Playlist.SortOrder.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				needRefreshAction = Playlist.isExpandable(this);
				playlistExpandable = needRefreshAction;
			}

			if (Audio366366_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

		// The rotation captured here is what onPause compares against.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Asks the playlist manager to read the saved JSON playlist no older than maxAgeMillisecs; the
	 * outcome arrives as one of the broadcasts PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent i = new Intent("com.evretec.laser.sounds.Audio366366.PlaylistManager.action.LOAD", null, this,
			Audio366366_PlaylistManager.class);

		i.putExtra("com.evretec.laser.sounds.PlaylistManager.extra.FILENAME", "Audio366366_playlist.json");

		i.putExtra("com.evretec.laser.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(i);
	}

	/**
	 * Clears the fetch state and posts the dialog work to the handler, so it runs on the UI thread
	 * whatever thread calls this. Live-stream metadata adds the stream's song title under the item
	 * title and a status block; otherwise only the item title and description are shown.
	 */
	private void showTrackInfo(final AudioItem originalItem, final ShoutcastMetadata metadata)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastMetadata;
					if (metadata != null && metadata != ShoutcastMetadata.empty())
					{
						String crlf = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = originalItem.title + crlf + crlf + metadata.getSongTitle();
						else
							trackInfoTitle = originalItem.title;

						StringBuilder shoutcastMetadataBuilder = new StringBuilder();
						shoutcastMetadataBuilder.append(getString(metadata.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline)).append(crlf).
							append(getString(R.string.metadata_current_listeners, metadata.currentListeners,
								metadata.uniqueListeners)).append(crlf).
							append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(crlf).
							append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(crlf).
							append(getString(R.string.metadata_bitrate, metadata.bitrate));

						shoutcastMetadata = shoutcastMetadataBuilder.toString();
					}
					else
					{
						trackInfoTitle = originalItem.title;
						shoutcastMetadata = "";
					}

					trackInfoShoutcast = shoutcastMetadata;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = originalItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewErrorHtml(originalItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist and persists it under KEY_REPEAT_MODE,
	 * where getRepeatMode looks first. A non-empty message is shown in one Toast kept in the toast
	 * field, so successive messages reuse it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getSharedPreferences("com.evretec.laser.sounds.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Explains the request, then opens the system screen for this package's WRITE_SETTINGS access
	 * with request code 50; onActivityResult resumes from the saved code and row. Both the Cancel
	 * button and dismissing the dialog clear the pending values.
	 */
	private void requestRingtoneSettingsPermission(int type, int menuItemIndex)
	{
		pendingRequestCode = type;
		pendingItemId = menuItemIndex;

		String rationale = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.evretec.laser.sounds"));
					startActivityForResult(intent, 50);
					break;

				default:
					pendingRequestCode = -1;
					pendingItemId = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		};

		showConfirmDialog(rationale, okListener, cancelListener);
	}

	/**
	 * With storage permission already granted the sound is set at once; otherwise it asks, first
	 * showing a rationale when the system says one is due, and onRequestPermissionsResult finishes
	 * the work with type as request code. Example: type 2 on a granted device calls setMediaAs
	 * with TYPE_NOTIFICATION and clears the pending values.
	 */
	private void saveItemToStorage(int type, int menuItemIndex)
	{
		pendingRequestCode = type;
		pendingItemId = menuItemIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String rationale = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio366366.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingRequestCode);
							break;

						default:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				};
				showConfirmDialog(rationale, okListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else
		{
			switch (type)
			{
			case PERMISSION_CODE_SET_RINGTONE:
				setMediaAs(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSION_CODE_SET_NOTIFICATION:
				setMediaAs(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSION_CODE_SET_ALARM:
				setMediaAs(menuItemIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the which argument; anything
	 * but BUTTON_POSITIVE clears the pending request.
	 */
	private void showConfirmDialog(String rationale, DialogInterface.OnClickListener okListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(rationale).setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	// The seek bar takes the service's duration and position and seeks the service when the user
	// moves it. progressUpdater keeps it going while playing; while paused the time text blinks.
	private void initSeekBar()
	{
		// The bar is looked up lazily and again after onStop clears it.
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;

		// The maximum is reset on every call, so a new track's duration takes effect.
		seekBar.setMax(audioService.getDuration());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
			{
				// Only user drags seek; updates from progressUpdater arrive with fromUser false
				// and so never feed back into the service.
				if (fromUser && audioService != null)
					audioService.seekTo(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar)
			{
			}
		});

		// Removing pending callbacks first keeps repeated calls from starting a second update
		// chain.
		seekBar.removeCallbacks(progressUpdater);
		progressUpdater.run();

		if (audioService.isPaused())
		{
			blinkHelper.start();
		}
		else
		{
			blinkHelper.stop();
			currentTimeVisible = false;
			if (currentTimeView != null)
				currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateNowPlayingText()
	{
		if (audioService != null)
			setStatusText(audioService.getNowPlayingText());
	}

	/**
	 * Starts a CacheSyncTask when the cache service is bound; its result arrives later, in the
	 * task. A pass still running is not cancelled: its own status changes come back here as
	 * broadcasts, and a cancelled pass would never redraw the list. AsyncTask runs the passes one
	 * after another, and onStop cancels the latest. Always returns false. Callers that pass its
	 * result to setPlayWhenReady therefore pass false.
	 */
	private boolean updateCacheStatus()
	{
		if (cacheServiceConnected && cacheService != null)
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
		return false;
	}

	private static boolean onPlaylistLoaded()
	{
		return false;
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	/**
	 * Looks the time view up once and keeps it; does nothing when the layout has no such view.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * A null or empty name returns false without touching the file system; otherwise the name is
	 * resolved in the cache service's directory.
	 */
	private boolean isCachedFileExists(String fileName)
	{
		// A null or empty name returns false without touching the file system. The name is a
		// cache item's file name, so it is looked up in the cache directory.
		return cacheService != null && fileName != null && fileName.length() > 0 &&
			new File(cacheService.getCacheDirectory(), fileName).exists();
	}

	// Đồng bộ playlist mới với playlist đang phát trong service
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// When the screen's playlist differs from the service's but the new one matches it, the
		// playing item is located in the new list: first the service playlist's current index if
		// that item is still the playing track, then by item equality, then by URI without case.
		// Example: service index 3 no longer holds the playing track, and its URI is found at
		// position 5, so index 5 becomes current.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.initDefaults();

			// Kiểm tra playlist hiện tại có phải là cái đang phát trong Audio Service không
			boolean matchedService = false;
			// The current playlist counts as the one the service plays if it is the same instance,
			// or if every listed field is equal. A null playlist never matches.
			if (playlist == servicePlaylist)
			{
				matchedService = true;
			}
			else
			{
				if (playlist != null)
				{
					if (ObjectUtils.areEqual(servicePlaylist.sortOrder, playlist.sortOrder) &&
						ObjectUtils.areEqual(servicePlaylist.id, playlist.id) &&
						ObjectUtils.areEqual(servicePlaylist.name, playlist.name) &&
						ObjectUtils.areEqual(servicePlaylist.assetFolder, playlist.assetFolder) &&
						ObjectUtils.areEqual(servicePlaylist.shuffleMode, playlist.shuffleMode) &&
						ObjectUtils.areEqual(servicePlaylist.advanceMode, playlist.advanceMode) &&
						ObjectUtils.areEqual(servicePlaylist.repeatMode, playlist.repeatMode) &&
						ObjectUtils.areEqual(servicePlaylist.version, playlist.version) &&
						ObjectUtils.areEqual(servicePlaylist.items, playlist.items) &&
						ObjectUtils.areEqual(servicePlaylist.ownerClassName, playlist.ownerClassName))
					{
						matchedService = true;
					}
				}
			}

			// When the screen's playlist already equals the service's, the new playlist keeps its
			// own index and only the shuffle history is copied.
			if (!matchedService)
			{
				// A new playlist unrelated to what the service plays ends the method here, and the
				// service keeps its playlist.
				if (!servicePlaylist.matches(newPlaylist))
					return;

				// Tìm vị trí bài đang phát trong playlist mới, trước theo item rồi theo URL
				int matchedSongIndex = servicePlaylist.getCurrentIndex();
				if (matchedSongIndex == -1 ||
					!AudioItem.isSameTrack(servicePlaylist.getItem(matchedSongIndex), audioService.getCurrentItem()))
				{
					AudioItem itemPlaying = audioService.getCurrentItem();
					matchedSongIndex = -1;
					if (itemPlaying != null)
					{
						if (newPlaylist.items != null)
						{
							int count = newPlaylist.items.size();
							for (int i = 0; i < count; i++)
							{
								if (itemPlaying.equals(newPlaylist.items.get(i)))
								{
									matchedSongIndex = i;
									break;
								}
							}
						}

						if (matchedSongIndex == -1)
						{
							String targetUri = itemPlaying.uri;
							if (newPlaylist.items != null && targetUri != null)
							{
								int count = newPlaylist.items.size();
								for (int i = 0; i < count; i++)
								{
									if (targetUri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
									{
										matchedSongIndex = i;
										break;
									}
								}
							}
						}
					}
				}

				// Only an index that isValidIndex accepts is applied.
				if (newPlaylist.isValidIndex(matchedSongIndex))
					newPlaylist.setCurrentIndex(matchedSongIndex);
			}

			newPlaylist.shuffleHistory = audioService.getShuffleHistory();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.updateMode = 1;
	}

	/**
	 * Remembers the text for onSaveInstanceState and shows it in the track title view; playTrack
	 * and onStop clear that view so it is looked up again.
	 */
	private void setStatusText(String statusText)
	{
		trackStatusText = statusText;

		if (titleView == null)
		{
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(statusText);
		}
	}

	/**
	 * Marks the index current, hands this playlist to the service and sends the service's play
	 * action with the index as extra. If the adapter has no item at that index, or no service is
	 * bound, only the index changes.
	 */
	private void playTrack(int songIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(songIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(songIndex);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);

			audioService.updateMode = 1;
			audioService.setPlayWhenReady(false);

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.evretec.laser.sounds.extra.TRACK_INDEX", songIndex);
			startService(i);

			// Cleared so the next setStatusText looks the view up again.
			titleView = null;

			// Binds as well when the connection is not up yet, so onServiceConnected can follow
			// up.
			if (!playerServiceConnected)
			{
				playerServiceDoBindService = true;
				bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones, the device has a phone radio; each failure
	 * shows its own long toast. Otherwise SetRingtoneService receives the item, the asset folder
	 * and the RingtoneManager type.
	 */
	private void setMediaAs(int index, int type)
	{
		boolean mounted = isExternalStorageMounted();
		if (mounted)
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG
						).show();
					}
					else
					{
						// Không phải điện thoại thì không cho đặt nhạc chuông
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
							).show();
						}
						else
						{
							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.evretec.laser.sounds.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.evretec.laser.sounds.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							i.putExtra("com.evretec.laser.sounds.SetRingtoneService.RINGTONE_TYPE", type);
							startService(i);
						}
					}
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
		}
		else
		{
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
	 */
	private String getRingtoneTypeName(int type)
	{
		String typeName;

		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * Lowercases and suffixes the name, giving soundboard_event.
	 */
	private static String getAnalyticsEventName()
	{
		String analyticsEventName = "Soundboard";
		analyticsEventName = analyticsEventName.toLowerCase();
		analyticsEventName += "_event";
		return analyticsEventName;
	}

	/**
	 * Seeds the manager's current playlist with one carrying this screen's key, sort order, modes
	 * and owner, then asks the manager to fill its tracks from the four resource arrays and save
	 * the result to the JSON file. The spinner started here stops on PLAYLIST_EXPANDED or on
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent i = new Intent(
			"com.evretec.laser.sounds.Audio366366.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio366366_PlaylistManager.class
		);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio366366/playlist_0";
		expander.sortOrder = Playlist.SortOrder.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio366366_PlaylistManager.setCurrentPlaylist(expander.build());

		i.putExtra("com.evretec.laser.sounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio366366_track_files);
		i.putExtra("com.evretec.laser.sounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366366_track_titles);
		i.putExtra("com.evretec.laser.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio366366_track_descriptions);
		i.putExtra("com.evretec.laser.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio366366_track_types);

		i.putExtra("com.evretec.laser.sounds.PlaylistManager.extra.FILENAME", "Audio366366_playlist.json");
		i.putExtra("com.evretec.laser.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps its playlist, restores the saved scroll
	 * position and then consumes a pending auto play. Auto play starts only when the service is
	 * stopped, or paused on a different playlist; a playing service is left alone and the request
	 * is dropped. Without a bound service the request waits for onServiceConnected.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				((PlaylistAdapter)adapter).setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean matchedPlaylist = playlist.matches(audioService.getPlaylist());
				boolean stopped = audioService.isStopped();
				boolean paused = audioService.isPaused();
				if (stopped ||
					(paused && !matchedPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay)
			{
				boolean matchedPlaylist = playlist.matches(audioService.getPlaylist());

				boolean stopped = audioService.isStopped();
				boolean paused = audioService.isPaused();

				if (stopped ||
					(paused && !matchedPlaylist)) {
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * The saved preference wins. The playlist, then the service, then OFF are only consulted when
	 * no preferences object exists; with preferences the stored default is OFF, so a first run
	 * yields OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * valueOf throws IllegalArgumentException when the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getSharedPreferences("com.evretec.laser.sounds.SoundBoardActivity", MODE_PRIVATE);
		Playlist.RepeatMode result;
		if (prefs != null)
			result = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		else
			result = null;
		return result;
	}

	/**
	 * Returns Playlist.ShuffleMode.SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Scrolls to the row stored by saveListPosition, or to the top when nothing is stored;
	 * getPreferences keeps the value per activity.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int selectedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(selectedIndex);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, as with a single row
	 * taller than the list.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION)
				firstVisiblePosition = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisiblePosition);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Play, pause and stop go to the service as started-service actions. Prev and next go through
	 * the service only when it plays this playlist; otherwise they move this playlist's current
	 * index and redraw. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
	 * each step announced in a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.updateMode = 1;

				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Starts from the playlist's current index, or 0 without a playlist.
				i.putExtra("com.evretec.laser.sounds.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.evretec.laser.sounds.extra.PLAYER_TYPE", 1);
				startService(i);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.prev)
		{
			boolean isCurrentPlaylist = isCurrentPlaylistPlaying();
			if (isCurrentPlaylist)
			{
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			boolean isCurrentPlaylist = isCurrentPlaylistPlaying();
			if (isCurrentPlaylist)
			{
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode;
			String message;
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();

			String modeText = null;
			switch (repeatMode)
			{
			case OFF:
				modeText = getString(R.string.repeating_current_song);
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, modeText);
				break;

			case ONE_TRACK:
				modeText = getString(R.string.repeating_all_songs);
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, modeText);
				break;

			case ALL_TRACKS:
				modeText = getString(R.string.repeat_is_off);
				setRepeatMode(Playlist.RepeatMode.OFF, modeText);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * False when the service or playlist is missing; prev, next and AudioServiceReceiver use it to
	 * choose between driving the service and acting on the local list.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * The row position is stored as each entry's item id, which onContextItemSelected reads back
	 * as the index. The ringtone entry needs a phone radio as well as its flag.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
			menu.setHeaderTitle(item.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (ringtoneAllowed && hasTelephony())
			menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * An item id of -1 carries no row and falls through to the superclass. Setting a sound first
	 * needs WRITE_SETTINGS access where the platform asks for it, then the storage permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (!ringtoneAllowed)
					return true;
				if (canWriteSettings())
					saveItemToStorage(PERMISSION_CODE_SET_RINGTONE, index);
				else
					requestRingtoneSettingsPermission(PERMISSION_CODE_SET_RINGTONE, index);
				return true;

			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if (!notificationAllowed)
					return true;
				if (canWriteSettings())
					saveItemToStorage(PERMISSION_CODE_SET_NOTIFICATION, index);
				else
					requestRingtoneSettingsPermission(PERMISSION_CODE_SET_NOTIFICATION, index);
				return true;

			case CONTEXT_MENU_GROUP_ALARM:
				if (!alarmAllowed)
					return true;
				if (canWriteSettings())
					saveItemToStorage(PERMISSION_CODE_SET_ALARM, index);
				else
					requestRingtoneSettingsPermission(PERMISSION_CODE_SET_ALARM, index);
				return true;

			case CONTEXT_MENU_GROUP_SHARE:
				if (!shareAllowed)
					return true;

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						String body;

						String nowPlaying = buildNowPlayingText(audioItem);
						if (nowPlaying.length() == 0)
						{
							final String currentActivityTitle = ActivityTitles.getTitle(this, activityIndex);
							body = getString(R.string.listening_to, currentActivityTitle);
						}
						else
						{
							body = nowPlaying;
						}

						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_TEXT, body);
						startActivity(i);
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
				return true;

			case CONTEXT_MENU_GROUP_SHOW_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;

			case CONTEXT_MENU_GROUP_QUEUE_PLAY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// The play intent, wrapped with a fresh request code, carries the playlist
						// id, the manager key prefix, the title and a second PendingIntent that
						// reloads the saved playlist. Fresh request codes keep these
						// PendingIntents from being matched to earlier ones, which with flag 0
						// would keep the earlier extras.
						int requestCode = IdGenerator.next();

						// Intent phát bài này sau khi tải xong
						Intent playIntent = new Intent("com.evretec.laser.sounds.soundboard.action.PLAY",
													   null,
													   this,
													   SoundboardService.class);
						playIntent.putExtra("com.evretec.laser.sounds.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.evretec.laser.sounds.extra.PLAYER_TYPE", 1);
						if (playlist != null)
							playIntent.putExtra("com.evretec.laser.sounds.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra(
							"com.evretec.laser.sounds.extra.PLAYLIST_MANAGER_PREFIX",
							Audio366366_PlaylistManager.getKeyPrefix()
						);
						String trackTitle = audioItem.title;
						if (trackTitle != null && !trackTitle.isEmpty())
							playIntent.putExtra("com.evretec.laser.sounds.extra.TITLE", trackTitle);

						Intent loadIntent = Audio366366_PlaylistManager.createLoadIntent(
							this,
							"Audio366366_playlist.json"
						);
						playIntent.putExtra(
							"com.evretec.laser.sounds.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
						);

						PendingIntent pi = PendingIntent.getService(this,
																	requestCode,
																	playIntent,
																	0);

						if (pi != null)
						{
							// A bound cache service downloads directly; otherwise the same request
							// is sent as a DOWNLOAD intent that starts the cache service.
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true, pi);
							}
							else
							{
								Intent downloadIntent = new Intent("com.evretec.laser.sounds.AudioCache.action.DOWNLOAD",
																   null,
																   getApplicationContext(),
																   AudioCacheService.class);
								downloadIntent.putExtra("com.evretec.laser.sounds.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.evretec.laser.sounds.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.evretec.laser.sounds.extra.AUTOPLAY_INTENT", pi);
								startService(downloadIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;

			case CONTEXT_MENU_GROUP_QUEUE_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri);
						}
						else
						{
							Intent downloadIntent = new Intent("com.evretec.laser.sounds.AudioCache.action.DOWNLOAD",
															   null,
															   getApplicationContext(),
															   AudioCacheService.class);
							downloadIntent.putExtra("com.evretec.laser.sounds.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.evretec.laser.sounds.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;

			case CONTEXT_MENU_GROUP_QUEUE_STOP:
				if (playlist != null)
				{
					if (cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String uriString = audioItem.uri;

							if (cacheService.cacheMap != null &&
								uriString != null && uriString.length() > 0)
							{
								CacheItem.Status status = cacheService.cacheMap.getStatus(uriString);

								// Only QUEUED or DOWNLOADING items can be cancelled; the cancel
								// goes to FileDownloader with the active cache file name and a
								// timestamp.
								if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
								{
									Intent i = new Intent(
										"com.evretec.laser.sounds.FileDownloader.action.CANCEL",
										null,
										cacheService.getApplicationContext(),
										FileDownloader.class);
									i.putExtra("com.evretec.laser.sounds.extra.FROM_URI", uriString);
									i.putExtra("com.evretec.laser.sounds.extra.TIMESTAMP", System.currentTimeMillis());
									i.putExtra("com.evretec.laser.sounds.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
									cacheService.startService(i);
								}
							}
						}
					}
				}
				return true;

			case CONTEXT_MENU_GROUP_STREAM_PLAY:
			case CONTEXT_MENU_GROUP_STREAM_PLAY_CACHED:
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case CONTEXT_MENU_GROUP_CONTROL_PAUSE:
				// Acts only when the row is the current track of the playlist the service plays.
				if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index))
				{
					audioService.updateMode = 1;
					audioService.setPlayWhenReady(false);
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
				return true;

			case CONTEXT_MENU_GROUP_CONTROL_STOP:
				if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index))
				{
					audioService.updateMode = 1;
					audioService.setPlayWhenReady(false);
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				return true;

			case CONTEXT_MENU_GROUP_RESET_ITEM:
				{
					boolean refreshNeeded = false;

					// When the row is the track the service plays, playback stops before its cache
					// entry is reset; otherwise only the entry is reset, which needs the cache
					// service.
					if (audioService != null && playlist != null)
					{
						boolean matchedService = playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index);
						if (matchedService)
						{
							audioService.updateMode = 1;
							audioService.setPlayWhenReady(false);
							audioService.stopPlayback();

							if (cacheService != null)
							{
								cacheService.resetItem(playlist.getUri(index), 0);
							}
							refreshNeeded = true;
						}
						else if (cacheService != null)
						{
							cacheService.resetItem(playlist.getUri(index), 0);
							refreshNeeded = true;
						}

						if (refreshNeeded)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			case CONTEXT_MENU_GROUP_DELETE_FILE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.evretec.laser.sounds.AudioCache.action.DELETE",
															 null,
															 getApplicationContext(),
															 AudioCacheService.class);
							deleteIntent.putExtra("com.evretec.laser.sounds.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Builds "title (artist, album, genre)" with absent parts omitted and a web link's URI
	 * appended, and falls back to the URI when there is no title. Example: title Boom, no artist,
	 * album Hits, genre Pop gives Boom (Hits, Pop). The result is passed through the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String raw = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String genre = item.genre;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasGenre = genre != null && genre.length() > 0;
				if (hasArtist || hasAlbum || hasGenre)
				{
					raw = title + " (";
					if (hasArtist)
					{
						raw += artist;
						if (hasAlbum)
							raw += ", " + album;
						if (hasGenre)
							raw += ", " + genre;
					}
					else if (hasAlbum)
					{
						raw += album;
						if (hasGenre)
							raw += ", " + genre;
					}
					else if (hasGenre)
					{
						raw += genre;
					}

					raw += ")";
				}
				else
				{
					raw = title;
				}

				if (item.isWebLink())
				{
					if (raw.length() > 0)
						raw += " ";
					raw += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					raw = item.uri;
			}
		}

		return getString(R.string.listening_to, raw);
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes are ignored.
		if (index < 0)
			return;

		playTrack(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio366366_activity_title);
	}

	/**
	 * WRITE_SETTINGS is a special access only from API 23 on; below that it is treated as held.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Counts as a phone unless the TelephonyManager reports PHONE_TYPE_NONE; with no manager it
	 * assumes a phone.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
			hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Share becomes an always-shown icon or is removed; refresh stays only for expandable
	 * playlists, and a spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.soundboard_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu, false);
	}

	/**
	 * Checks the submenu entry for the current repeat mode each time the menu opens; any mode
	 * other than ONE_TRACK or ALL_TRACKS checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeItemId;
				switch (repeatMode)
				{
				case ONE_TRACK:
					repeatModeItemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatModeItemId = R.id.repeat_mode_all;
					break;

				default:
					repeatModeItemId = R.id.repeat_mode_off;
					break;
				}

				MenuItem currentRepeatModeItem = subMenu.findItem(repeatModeItemId);
				if (currentRepeatModeItem != null)
				{
					currentRepeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat items need a playlist and otherwise fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved first, because the expanded playlist replaces the list
			// and refreshList restores the saved row.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;

		case R.id.share:
		{
			// Prefers the service's now-playing text unless it equals the no_track text, adding a
			// web link's URI; then the playlist's current item; and finally the screen title.
			String title = "";
			if (audioService != null && audioService.hasCurrentTrack())
			{
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 &&
					!trackTitle.equals(getString(R.string.no_track)))
				{
					title = getString(R.string.listening_to, trackTitle);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isWebLink())
				{
					if (title.length() > 0)
						title += " ";

					title += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem audioItem = playlist.getCurrentItem();
				title = buildNowPlayingText(audioItem);
			}

			if (title.length() == 0)
			{
				final String currentActivityTitle = ActivityTitles.getTitle(this, activityIndex);
				title = getString(R.string.listening_to, currentActivityTitle);
			}

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, title);

			startActivity(i);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off:
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		}

		case R.id.shuffle_mode_on:
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			handled = false;
			break;
		}

		case R.id.stop:
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Stops playback when the user leaves the screen by choice, except during a configuration
	 * change.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		if (audioService != null &&
			!configurationChanging &&
			audioService.isPlaying())
		{
			Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(i);
		}
	}

	/**
	 * The scroll offset is read from the dialog view only while it shows; otherwise no offset is
	 * written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);

		outState.putString(KEY_LAST_BAD7_HTML, lastErrorHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);

		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, trackStatusText);
	}

	/**
	 * The managed-dialog API creates each dialog once per id and calls onPrepareDialog before
	 * every show; removeDialog drops the instance, so the next showDialog creates it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).
				setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						// Both closing paths clear the flag, so onSaveInstanceState stops
						// restoring the dialog.
						showingTrackInfo = false;
					}
				}).
				setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).
				create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the spinner cancels the fetch and forgets the item, so a recreated
			// activity does not start it again.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * For the info dialog each section's heading, line and text are shown only when the field is
	 * non-empty and are GONE otherwise. For the progress dialog it starts the fetch for
	 * trackInfoItem: live streams through StreamInfoTask, assets through a file descriptor, other
	 * items through TrackInfoLoader.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			if (!showingTrackInfo || trackInfoView == null)
				break;

			TextView titleText = trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				String trackTitle = trackInfoTitle;
				if (trackTitle == null || trackTitle.length() <= 0)
					trackTitle = getString(R.string.track_has_no_title);
				titleText.setText(trackTitle);
			}

			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = trackInfoView.findViewById(R.id.artist_text);
			String trackArtist = trackInfoArtist;
			if (trackArtist != null && trackArtist.length() > 0)
			{
				if (artistHeadingView != null)
					artistHeadingView.setVisibility(View.VISIBLE);
				if (artistLineView != null)
					artistLineView.setVisibility(View.VISIBLE);
				if (artistText != null)
				{
					artistText.setText(trackArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeadingView != null)
					artistHeadingView.setVisibility(View.GONE);
				if (artistLineView != null)
					artistLineView.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}

			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = trackInfoView.findViewById(R.id.album_text);
			String trackAlbum = trackInfoAlbum;
			if (trackAlbum != null && trackAlbum.length() > 0)
			{
				if (albumHeadingView != null)
					albumHeadingView.setVisibility(View.VISIBLE);
				if (albumLineView != null)
					albumLineView.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(trackAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeadingView != null)
					albumHeadingView.setVisibility(View.GONE);
				if (albumLineView != null)
					albumLineView.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}

			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = trackInfoView.findViewById(R.id.year_text);
			String trackYear = trackInfoYear;
			if (trackYear != null && trackYear.length() > 0)
			{
				if (yearHeadingView != null)
					yearHeadingView.setVisibility(View.VISIBLE);
				if (yearLineView != null)
					yearLineView.setVisibility(View.VISIBLE);
				if (yearText != null)
				{
					yearText.setText(trackYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeadingView != null)
					yearHeadingView.setVisibility(View.GONE);
				if (yearLineView != null)
					yearLineView.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}

			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
			String shoutcastMetadata = trackInfoShoutcast;
			if (shoutcastMetadata != null && shoutcastMetadata.length() > 0)
			{
				if (shoutcastHeadingView != null)
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				if (shoutcastLineView != null)
					shoutcastLineView.setVisibility(View.VISIBLE);
				if (shoutcastText != null)
				{
					shoutcastText.setText(shoutcastMetadata);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeadingView != null)
					shoutcastHeadingView.setVisibility(View.GONE);
				if (shoutcastLineView != null)
					shoutcastLineView.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}

			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
			String trackDescription = trackInfoDescription;
			if (trackDescription != null && trackDescription.length() > 0)
			{
				if (descriptionHeadingView != null)
					descriptionHeadingView.setVisibility(View.VISIBLE);
				if (descriptionLineView != null)
					descriptionLineView.setVisibility(View.VISIBLE);
				if (descriptionText != null)
				{
					descriptionText.setText(trackDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posted so the scroll happens after the new text is laid out; scrolling
						// at once would use the old content height.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeadingView != null)
					descriptionHeadingView.setVisibility(View.GONE);
				if (descriptionLineView != null)
					descriptionLineView.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}

			break;

		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					String url = item.uri;
					// A stream URL equal to lastErrorHtml skips the network fetch and shows the
					// dialog without metadata.
					if (isNewErrorHtml(url))
					{
						trackInfoItem = item;
						StreamInfoTask.Callback callback = new StreamInfoTask.Callback()
						{
							@Override
							public void onCompleted(final ShoutcastMetadata metadata)
							{
								showTrackInfo(item, metadata);
							}
						};

						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{url});
					}
					else
					{
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				}
				else
				{
					trackInfoItem = item;

					TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
					{
						@Override
						public void onCompleted(final TrackInfo trackInfo)
						{
							// Cleared first, so a cancel of the progress dialog after completion
							// finds no task.
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);

										trackInfoTitle = trackInfo.title;
										trackInfoAlbum = trackInfo.album;
										trackInfoArtist = trackInfo.artist;
										trackInfoYear = trackInfo.year;
										trackInfoShoutcast = "";
										trackInfoDescription = trackInfo.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};

					if (item.isAsset())
					{
						// Đọc thông tin bài hát từ file trong assets
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;

						try
						{
							String uriString = item.uri;
							// Asset items are relative to the playlist's asset folder when it has
							// one: folder sounds and uri a.mp3 open sounds/a.mp3. openFd throws
							// IOException for compressed or missing assets, and the catch only
							// closes the progress dialog.
							String assetFolder = playlist.assetFolder;
							if (assetFolder != null && !"".equals(assetFolder))
								uriString = assetFolder + "/" + uriString;
							AssetFileDescriptor descriptor = getAssets().openFd(uriString);
							task.execute(new AssetFileDescriptor[]{descriptor});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						TrackInfoLoader track = new TrackInfoLoader(callback);
						trackInfoTask = track;
						track.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// With no item to fetch, the progress dialog is removed at once.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * True for any non-null URL other than lastErrorHtml; null is never new.
	 */
	private boolean isNewErrorHtml(String url)
	{
		return url != null && !url.equals(lastErrorHtml);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (audioService != null &&
			audioService.isPlaying())
		{
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null)
			{
				// Chỉ dừng nhạc khi không phải do xoay màn hình
				int currentRotation = display.getRotation();
				if (rotation == currentRotation)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
		}

		// The list position is saved on every pause, so recreation and the next refreshList return
		// to it.
		saveListPosition();
		configurationChanging = false;
	}

	/**
	 * Binds the player service with a START action; the flag prevents a second bind while one is
	 * outstanding. Each receiver is registered only when its field is null, and onStop nulls them,
	 * so each start registers every receiver once.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!playerServiceConnected && !playerServiceDoBindService)
		{
			playerServiceDoBindService = true;

			Intent i = new Intent(
				"com.evretec.laser.sounds.soundboard.action.START",
				null,
				this,
				SoundboardService.class
			);
			i.putExtra("com.evretec.laser.sounds.extra.PLAYER_TYPE", 1);

			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound on every start and unbound in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evretec.laser.sounds.broadcast.STATE_CHANGED");
			filter.addAction("com.evretec.laser.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evretec.laser.sounds.broadcast.POSITION_CHANGED");
			filter.addAction("com.evretec.laser.sounds.broadcast.TRACK_CHANGED");
			filter.addAction("com.evretec.laser.sounds.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (cacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evretec.laser.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.evretec.laser.sounds.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.evretec.laser.sounds.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.evretec.laser.sounds.AudioCache.broadcast.DELETED");
			filter.addAction("com.evretec.laser.sounds.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.evretec.laser.sounds.AudioCache.broadcast.SAVED");
			filter.addAction("com.evretec.laser.sounds.AudioCache.broadcast.LOADED");
			filter.addAction("com.evretec.laser.sounds.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.evretec.laser.sounds.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.evretec.laser.sounds.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evretec.laser.sounds.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.evretec.laser.sounds.Audio366366.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evretec.laser.sounds.Audio366366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evretec.laser.sounds.Audio366366.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evretec.laser.sounds.Audio366366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evretec.laser.sounds.Audio366366.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	/**
	 * A playlist that came through the manager is saved unless the manager is already saving or
	 * expanding.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio366366_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whenever a bind was made, connected or not. Clearing both flags lets the next
		// onStart bind again.
		if (playerServiceDoBindService)
		{
			// Clearing both flags lets the next onStart bind again.
			unbindService(serviceConnection);
			playerServiceConnected = false;
			playerServiceDoBindService = false;
		}

		// Pairs with the bind in onStart; an unbind does not call onServiceDisconnected.
		unbindService(cacheServiceConnection);
		cacheServiceConnected = false;

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (cacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		// Cleared so the views are looked up again after the next start; updates stop until then.
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		blinkHelper.stop();
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Stops playback unless the activity is being recreated for a configuration change, cancels
	 * any track-info fetch and drops the service reference before the superclass runs.
	 */
	@Override
	public void onDestroy()
	{
		if (audioService != null &&
			!configurationChanging &&
			audioService.isPlaying())
		{
			Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(i);
		}

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The playlist reaches the manager through its static current playlist, set before the SAVE
	 * request, since the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent i = new Intent(
			"com.evretec.laser.sounds.Audio366366.PlaylistManager.action.SAVE",
			null,
			this,
			Audio366366_PlaylistManager.class
		);
		i.putExtra("com.evretec.laser.sounds.PlaylistManager.extra.FILENAME", "Audio366366_playlist.json");

		Audio366366_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * pendingItemId holds the row chosen before the request; the pending values are cleared
	 * whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case PERMISSION_CODE_SET_RINGTONE:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setMediaAs(pendingItemId, RingtoneManager.TYPE_RINGTONE);
			break;

		case PERMISSION_CODE_SET_NOTIFICATION:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setMediaAs(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case PERMISSION_CODE_SET_ALARM:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setMediaAs(pendingItemId, RingtoneManager.TYPE_ALARM);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Request code 50 is the one requestRingtoneSettingsPermission uses; with access granted, the
	 * storage step runs next for the saved request and row.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Trở về từ màn hình cấp quyền thay đổi cài đặt hệ thống
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemId != -1)
				{
					saveItemToStorage(pendingRequestCode, pendingItemId);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Picks up work the manager finished while the screen was stopped: an EXPANDED status starts
	 * an expansion, and SAVED loads the playlist with the default maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.onActivityRestart();
			// Kiểm tra xem có playlist mới thì đọc ra
			PlaylistStatus ps = Audio366366_PlaylistManager.readStatus(this);
			if (ps == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (ps == PlaylistStatus.SAVED)
			{
				long maxAgeMilliseconds = Audio366366_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS;
				loadPlaylist(maxAgeMilliseconds);
			}
		}
	}

	/**
	 * Without the menu item yet, the request is kept in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		boolean delayedStart;
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(new ProgressBar(this));
			delayedStart = false;
		}
		else
		{
			delayedStart = true;
		}

		startProgressWhenReady = delayedStart;
	}

	/**
	 * Also clears any delayed request, so a later menu creation does not start the spinner.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}

		startProgressWhenReady = false;
	}
}
