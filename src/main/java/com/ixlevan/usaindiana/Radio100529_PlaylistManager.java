/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and writes a PlaylistStatus name to private shared
 * preferences so other components can poll it. A load reads a file through a
 * Playlist.PlaylistLoader, rejects it as STALE when older than the allowed age, and stores the
 * result as the static current playlist. An expand rebuilds that current playlist from four
 * string-array resources and can then save it, so it needs an earlier successful load. Cancel
 * requests are acted on in onStartCommand on the main thread, and the worker checks the volatile
 * flags after each step.
 */
package com.ixlevan.usaindiana;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio100529_PlaylistManager extends IntentService {

  /**
   * Names the shared preferences file and is the base of the action and broadcast names;
   * extraPrefix, which lacks the Radio100529 part, is used only for extra keys.
   */
  private static final String prefix = "com.ixlevan.usaindiana.Radio100529.PlaylistManager";
  private static final String extraPrefix = "com.ixlevan.usaindiana.PlaylistManager";

  private static final String ACTION_LOAD     = prefix + ".action.LOAD";
  private static final String ACTION_EXPAND   = prefix + ".action.EXPAND";
  private static final String ACTION_SAVE     = prefix + ".action.SAVE";
  private static final String ACTION_CANCEL   = prefix + ".action.CANCEL";

  /**
   * Holds the last value passed to setStatus; broadcasts read it, so receivers get the state at
   * the moment of sending. It is volatile because the main thread reads it in onDestroy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set on the main thread by a cancel request and never reset in this class, so it stays set for
   * this service instance.
   */
  private volatile boolean        cancelled;
  /**
   * The loader and expander hold the most recent worker objects, so a cancel arriving on the main
   * thread can reach the one that is running.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private          LocalBroadcastManager broadcastManager;
  /**
   * Static, so a playlist loaded by one request is what a later expand or save request, or another
   * class calling getCurrentPlaylist, works on.
   */
  private static   Playlist currentPlaylist;

  private static  final String EXTRA_FILENAME                     = extraPrefix + ".extra.FILENAME";
  private static  final String EXTRA_PLAYLIST_ID                  = extraPrefix + ".extra.PLAYLIST_ID";
  private static  final String EXTRA_MAX_AGE_MILLISECS            = extraPrefix + ".extra.MAX_AGE_MILLISECS";
  private static  final String EXTRA_FILES_RES_ID                 = extraPrefix + ".extra.FILES_RES_ID";
  private static  final String EXTRA_TITLES_RES_ID                = extraPrefix + ".extra.TITLES_RES_ID";
  private static  final String EXTRA_DESCRIPTIONS_RES_ID          = extraPrefix + ".extra.DESCRIPTIONS_RES_ID";
  private static  final String EXTRA_TRACK_TYPES_RES_ID           = extraPrefix + ".extra.TRACK_TYPES_RES_ID";
  private static  final String EXTRA_SAVE_AFTER_EXPANDING         = extraPrefix + ".extra.SAVE_AFTER_EXPANDING";
  private static  final String EXTRA_STATUS                       = extraPrefix + ".extra.STATUS";
  /**
   * Used only when a load intent lacks the max-age extra; createLoadIntent always passes 0, which
   * turns the age check off.
   */
  private static  final long   DEFAULT_MAX_AGE_MILLISECS          = AlarmManager.INTERVAL_DAY;

  private static final String PREF_PLAYLIST_STATUS                = "STATUS";

  private static final String PLAYLIST_LOADED                     = prefix + ".broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED                 = prefix + ".broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_EXPANDED                   = prefix + ".broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_SAVED                      = prefix + ".broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_ERROR                      = prefix + ".broadcast.ERROR";


  public Radio100529_PlaylistManager() {
    super("Radio100529_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel is handled here, on the main thread, rather than in onHandleIntent, so it reaches a
    // loader or expander that is still busy with an earlier intent on the worker thread.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // While SAVING, the loader field holds the object doing the save, so a save in progress is not
    // cancelled on destroy.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored first so that isLoadingOrExpanding reports true for the whole read.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          final Playlist playlist = load(filename, maxAgeMillisecs);
          // Cancellation is checked before the null test, so a playlist that was read before the
          // cancel arrived is dropped rather than published.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist == null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          else {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is replaced before sending, so receivers calling
              // getCurrentPlaylist see the new one; the status stays FRESH as set in load.
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist currentPlaylist = getCurrentPlaylist();
        final String playlistId = (currentPlaylist != null ? currentPlaylist.id : null);
        if (currentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        else {
          // Missing ids default to 0, so callers must supply all four resource ids for
          // getStringArray to find the arrays.
          final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty-string test, but save then rejects it with
          // ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          final Playlist expandedPlaylist = expand(currentPlaylist, filesResourceId, titlesResourceId, descriptionsResourceId,
                                                   trackTypesResourceId);
          // Unlike the load branch, only the flag and the expander are checked here.
          if (cancelled || (this.expander != null && this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          else {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(expandedPlaylist);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save runs inside this same intent, so the status moves from EXPANDED to SAVING
            // and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              save(expandedPlaylist, filename);
            }
          }
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is current; a null playlist or an empty filename ends in
        // ERROR_SAVING and an error broadcast.
        save(getCurrentPlaylist(), filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * A max age of 0 skips the staleness check in load, so an existing file is accepted whatever its
   * age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    final Intent result = new Intent(ACTION_LOAD, null, context, Radio100529_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, filename);
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return result;
  }

  /**
   * Updates both the field used in broadcasts and the stored value that the static status queries
   * read.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    storeStatus(PREF_PLAYLIST_STATUS, status);
  }

  /**
   * Reads from preferences rather than from an instance, so any component can call it without a
   * service reference; it returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences = context.getSharedPreferences(prefix, Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains(PREF_PLAYLIST_STATUS)) {
        result = PlaylistStatus.valueOf(preferences.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  public static String getPrefix() { return prefix + "."; }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Radio100529_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * The current time is taken before the read, so reading time does not count toward age. Example:
   * with a one-day limit of 86,400,000 ms and a file stamped 25 hours earlier, the age is
   * 90,000,000 ms, which exceeds the limit, so the status becomes STALE and the result is null. A
   * timestamp in the future gives a negative age and is also treated as STALE. A limit of 0 or
   * less skips the check.
   */
  private Playlist load(String filename, long maxAgeMillisecs) {
    this.loader = new Playlist.PlaylistLoader();
    Playlist result = null;
    if (this.loader != null) {
      try {
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled, non-failed loader leaves the status at LOADING and returns null;
        // onHandleIntent then reports the cancellation.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          final long lastModified = loader.timestamp;
          final long age = now - lastModified;
          if (maxAgeMillisecs > 0) {
            if (age < 0 || age > maxAgeMillisecs) {
              setStatus(PlaylistStatus.STALE);
              return null;
            }
          }
          result = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the new playlist before onHandleIntent sends the loaded
          // broadcast.
          AudioService.onPlaylistLoaded(result);
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * A new loader wrapping the playlist replaces the loader field, which is why onDestroy leaves it
   * alone while the status is SAVING.
   */
  private void save(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Returns null without creating an expander when a cancel came earlier, when the playlist is
   * null or when no Resources are available. Id and folder go to the constructor, and source,
   * description, author and category are copied from the original playlist.
   */
  private Playlist expand(Playlist playlist, int filesResourceId, int titlesResourceId, int descriptionsResourceId,
                          int trackTypesResourceId) {
    Playlist result = null;
    // The cancelled flag is set by a cancel that arrived earlier, so no expander is created and no
    // resources are read; onHandleIntent then reports CANCELLED_EXPANDING.
    if (!cancelled && playlist != null) {
      final Resources res = getResources();
      if (res != null) {
        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
        if (this.expander != null) {
          // builds the playlist from the resource arrays
          final String filenames[] = res.getStringArray(filesResourceId);
          final String titles[] = res.getStringArray(titlesResourceId);
          final String descriptions[] = res.getStringArray(descriptionsResourceId);
          final String trackTypes[] = res.getStringArray(trackTypesResourceId);
          this.expander.source = playlist.source;
          this.expander.description = playlist.description;
          this.expander.author = playlist.author;
          this.expander.category = playlist.category;
          result = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
        }
      }
    }
    return result;
  }

  /**
   * commit writes synchronously, so the value is on disk before the worker moves to the next step.
   */
  private void storeStatus(String key, PlaylistStatus status) {
    final SharedPreferences preferences = getSharedPreferences(prefix, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * The status extra is always sent, while filename and playlist id are added only when non-null;
   * load errors carry the filename and expand errors carry the id.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(PLAYLIST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
