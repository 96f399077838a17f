/*
 * Shows a list of audio tracks with a transport bar (seek bar, play and pause, previous and next,
 * shuffle and repeat) and drives playback through a bound AudioService and download state through
 * a bound AudioCacheService. The playlist is either built at once from resource arrays or loaded
 * and expanded by the Audio372652_PlaylistManager service, which hands the result back through a
 * static slot and a local broadcast that replaces the playlist and syncs it into the audio
 * service. Playback changes come back as local broadcasts that update the seek bar, times, title
 * and buttons, and cache broadcasts start a CacheSyncTask that reconciles each track's cache entry
 * with storage and playback. Long-press menus on rows set ringtones (after the write-settings and
 * storage permission steps), share, show track info dialogs, cache and control single tracks.
 * onStart binds both services and registers four receivers, and onStop undoes each of them.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Gets row taps and context menu requests from PlaylistAdapter and clicks from the transport
 * buttons wired in onCreate, and turns each into a service intent, a dialog or a change to the
 * local playlist.
 */
public class Audio372652 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so one helper serves every instance; only isParentReachable uses it.
	 */
	private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
	
	
	/**
	 * Inflated anew each time onCreateDialog builds DIALOG_TRACK_INFO; updateTrackInfoViews fills
	 * it and onSaveInstanceState reads its scroll view, and both do nothing while it is null.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, saved across recreation and reapplied by a posted
	 * scrollTo after the description text is set; showTrackInfo and clearTrackInfoState reset it
	 * to 0 so a new track opens at the top.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings feed the dialog's sections; each one that is null or empty hides its
	 * heading, divider and text, and all are saved and restored through the instance state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The list this screen shows; replaced wholesale by PlaylistManagerReceiver when a load or
	 * expand finishes, and by the service's own instance on connection when the two match.
	 */
	private Playlist playlist;
	private CacheController pendingCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
	/**
	 * -1 until onCreate asks AppInfo for it; used only to build the fallback share text from the
	 * app name.
	 */
	int appNameId = -1;
	/**
	 * Holds the permission request code (1 ringtone, 2 notification, 3 alarm) while
	 * pendingItemIndex holds the playlist index of the chosen item; -1 in either means
	 * nothing is pending, and the two are always reset together.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingItemIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * showToast creates one Toast lazily and reuses it, setting new text on the same instance for
	 * each status message.
	 */
	private Toast toast = null;
    

    /**
     * Colour for active controls and text, such as the play icon and an active shuffle or repeat
     * indicator; applyThemeColors replaces the default with the toolbar theme's text colour or the
     * swatch tint.
     */
    private int highlightColor = 0xdfffffff;
    /**
     * Colour for inactive shuffle and repeat indicators; applyThemeColors starts it equal to
     * highlightColor and, when a toolbar theme exists, derives a secondary colour from it.
     */
    private int tintColor = 0xdfffffff;

    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop;
     * bindRequested is set as soon as a bind is issued, so onStart does not bind twice while a
     * connection is pending and onStop knows to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the per-row menu entries; each one both adds its entry in
     * onPlaylistItemContextMenu and guards the matching case in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share action is pinned to the toolbar with its icon; when false it is removed
     * from the options menu.
     */
    private boolean shareMenuEnabled = true;


    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; a disconnect does not
     * clear it, so every use checks it for null or goes through isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService so onStop unbinds the cache connection only when a bind was
     * made.
     */
    private boolean cacheBound;

	
    /**
     * Each receiver is created and registered in onStart only when its field is null, and onStop
     * unregisters it and clears the field, so one of each is registered while started.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * Last text passed to setTrackTitle, kept even before the title view exists; compared with the
     * no_track string to decide whether service text may overwrite it, and saved across
     * recreation.
     */
    private String statusText;
	/**
	 * Visibility the next blink tick applies; each tick applies it and then flips it, so the label
	 * alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed, so runnables posted to it run on that thread's
	 * queue; showTrackInfo and the asset-open failure path post their dialog changes through it.
	 */
	private final Handler handler = new Handler();

	// Toggles the current time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The time label is looked up lazily by setCurrentTime, so ticks before that lookup
			// change nothing.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while it plays; it reposts itself only after a read
	 * shows isPlaying, so a pause or stop ends the loop, and updateUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
			    if (seekBar != null) {
	    			int position = audioService.getPosition();
	    			// A -1 position means the service has none to report; the label then shows
	    			// 0:00.
	    			if (position != -1) {
			    		seekBar.setProgress(position);
			    		setCurrentTime(TimeFormatter.format(position));
			    	}
	    			else {
			    		seekBar.setProgress(position);
			    		setCurrentTime("0:00");
			    	}
			    	// postDelayed on the seek bar ties the next tick to that view's message queue;
			    	// after onStop clears seekBar the next tick stops at the null check.
			    	if (audioService.isPlaying()) {
				    	seekBar.postDelayed(progressUpdater, 1000L);
			    	}
			    }
			}
		}
	};

	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	/**
	 * True when the track resources need the playlist manager to build the list; then the list
	 * arrives asynchronously, is saved in onStop and reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True while the track info dialog should show; OK and cancel in that dialog clear it, and it
	 * is saved so a recreated activity refills the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched; context menu case 6 sets it before showDialog,
	 * onPrepareDialog reads it, and it is saved as a parcelable so a recreated activity can
	 * restart the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata lookup; cancelled with interrupt by the progress dialog's cancel listener
	 * and by onDestroy, and cleared when a result arrives.
	 */
	AsyncLoader metadataTask;

	/**
	 * Also read by savePlaybackState and refreshList to save and restore the first fully visible
	 * row.
	 */
	protected LinearLayoutManager layoutManager;

	
	protected RecyclerView recyclerView;
	/**
	 * Exists only after onCreateOptionsMenu has found the refresh item; the spinner methods swap
	 * its action view and skip it while null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was requested before the menu item existed, so
	 * onCreateOptionsMenu can start it later; saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * At most one sync runs: each cache broadcast cancels the previous task before starting a new
	 * one, and onStop cancels and clears it.
	 */
	private CacheSyncTask cacheTask;
	private LocalBroadcastManager broadcastManager;
	private int toolbarSwatch;
	private int rotation = -1;
	/**
	 * Track index from the EXTRA_AUTO_TRACK launch extra, -1 for none; refreshList or
	 * onServiceConnected, whichever finds both playlist and service first, plays it and resets it
	 * so it runs once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds share text for an item: the title, then artist, album and year in parentheses with
	 * empty parts left out and joined by ", ", then the URL for web links. For example title T
	 * with empty artist, album B and empty year gives "T (B)", and a link item with only URL U
	 * gives "U". The result is formatted into the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
    	String result = "";

    	// The detailed form needs a non-empty title; otherwise the URL alone is used when present,
    	// and a null item or one with neither gives an empty inner string.
    	if (item != null && item.title != null && item.title.length() > 0) {
    		
    		String artist = item.artist;
    		String album = item.album;
    		String year = item.year;
    		boolean showSubtitle = false;
    		boolean hasArtist = false;
    		boolean hasAlbum = false;
    		boolean hasYear = false;
	    	
	    	if (artist != null && artist.length() > 0) {
		    	hasArtist = true;
    			showSubtitle = true;
	    	}
	    	if (album != null && album.length() > 0) {
		    	hasAlbum = true;
    			showSubtitle = true;
	    	}
	    	if (item.year != null && item.year.length() > 0) {
		    	hasYear = true;
		    	showSubtitle = true;
	    	}
	    	
	    	result = item.title;
	    	if (showSubtitle) {
	    		result += " (";
	    		if (hasArtist) {
		    		result += artist;
		    		if (hasAlbum) {
		    			result = result + ", " + album;
		    		}
		    		if (hasYear) {
		    			result = result + ", " + year;
		    		}
	    		} else if (hasAlbum) {
		    		result = result + album;
		    		if (hasYear) {
		    			result = result + ", " + year;
		    		}
	    		}
	    		else if (hasYear) {
		    		result = result + year;
	    		}
	    		result = result + ")";
	    	}
    	
    		// Web links always get their URL appended, after a space when a title was written.
    		if (item.isWebLink()) {
    			if (result.length() > 0) {
    				result += " ";
    			}
    			result += item.url;
    		}
    	} else if (item != null && item.url != null && item.url.length() > 0) {
    		result = item.url;
    	}
    	
    	return getString(R.string.listening_to, result);
    }

	/**
	 * itemIndex is a playlist index and type must be one of RingtoneManager TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM; any other type makes getRingtoneTypeLabel throw on the
	 * error paths.
	 */
	private void setRingtoneFromItem(int itemIndex, int type) {

		// Checks run in order: external storage mounted, a playlist exists, the index is valid,
		// the item exists, it is not a live stream, and, for the ringtone type only, the device
		// has a phone radio. The first failing check shows its toast and stops; passing all of
		// them hands item, playlist folder and type to SetRingtoneService, whose outcome comes
		// back as a broadcast to SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				if (playlist.isValidIndex(itemIndex)) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (audioItem.type.isLiveStream()) {
							Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
						}
						else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.SetRingtoneService.AUDIO_ITEM", audioItem);
							setRingtoneIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The request code and index are stored before anything else because the rationale dialog and
	 * onRequestPermissionsResult read them later; the request code also serves as the permission
	 * request code, so 1, 2 and 3 come back to onRequestPermissionsResult and map to ringtone,
	 * notification and alarm.
	 */
	private void requestStorageForRingtone(int requestCode, int itemIndex) {
		pendingPermissionRequest = requestCode;
		pendingItemIndex = itemIndex;
		
		// With the permission missing, a rationale dialog comes first when the platform asks for
		// one, and otherwise the request goes straight to the system prompt.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission
								ActivityCompat.requestPermissions(Audio372652.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							// Declining or leaving the dialog any other way drops the pending
							// request, so a later permission result cannot act on a stale item.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;
							default:
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Already granted: the ringtone is set at once. Codes other than 1 to 3 set nothing,
			// and the pending state is cleared in every case.
			switch (requestCode) {
				case 1:
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				
				case 2:
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				
				case 3:
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
				
			}
			pendingPermissionRequest = -1;
			pendingItemIndex = -1;
		}
	   
	}

	/**
	 * Asks the user to allow system settings writes. OK opens the platform screen for this package
	 * with REQUEST_WRITE_SETTINGS and keeps the pending code and index, so onActivityResult can go
	 * on to the storage step; any other button or a cancel clears them.
	 */
	private void requestWriteSettings(int requestCode, int itemIndex) {
		pendingPermissionRequest = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens the
						// write-settings screen for that one package.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.lanterio.lagu.nissasabyan.atouna.el.toufoule"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Final step of a live-stream lookup. It clears the task and pending item first so a later
	 * cancel or save sees no lookup in progress.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_INFO);

					String shoutcastDescription;
					String newLine = System.getProperty("line.separator");

					// A null result or the ShoutcastInfo.empty() instance, compared by reference,
					// means no stream details: only the item title is shown and the stream section
					// stays empty, so updateTrackInfoViews hides it.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String shoutcastTitle = shoutcastInfo.getSongTitle();
						if (shoutcastTitle.length() > 0) {
							// The stream's current song goes under the item title after a blank
							// line; an empty song title leaves the item title alone.
							trackInfoTitle = item.title + newLine + newLine + shoutcastTitle;
						} else {
							trackInfoTitle = item.title;
						}

						shoutcastDescription = "";
						// A nonzero streamStatus reads as online, zero as offline; the listener
						// counts, peak, maximum and bitrate follow, one per line.
						String shoutcastInfoEntry = getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastDescription += shoutcastInfoEntry;

						shoutcastInfoEntry = getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
						shoutcastDescription += newLine + shoutcastInfoEntry;

						shoutcastInfoEntry = getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
						shoutcastDescription += newLine + shoutcastInfoEntry;

						shoutcastInfoEntry = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
						shoutcastDescription += newLine + shoutcastInfoEntry;

						shoutcastInfoEntry = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
						shoutcastDescription += newLine + shoutcastInfoEntry;
					} else {
						trackInfoTitle = item.title;
						shoutcastDescription = "";
					}

					trackInfoShoutcast = shoutcastDescription;
					// Live streams carry no artist, album or year here, so those sections are
					// blanked and hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewTrackUrl(item.url);
				}
			});
		}
	}
	
	/**
	 * Forgets the running lookup and its item, and scrolls the next track info dialog to the top.
	 */
	void clearTrackInfoState() {
		metadataTask = null;
		pendingItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * True when the URL differs from lastFailedUrl. That field is set only after a remote
	 * lookup fails, so a stream whose lookup failed skips the network request until another URL
	 * fails.
	 */
	private boolean isNewTrackUrl(String trackUrl) {
		// A null URL counts as not new, so onPrepareDialog shows empty stream info for it instead
		// of starting a network lookup.
		return trackUrl != null && !trackUrl.equals(lastFailedUrl);
	}

	/**
	 * False when the cache service is not bound or the url is empty.
	 */
	private boolean cachedFileExists(String url) {
		// Resolves the cache path through the bound cache service and checks the file on disk;
		// CacheSyncTask calls it from its background thread.
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}
	
	/**
	 * Runs on every onPause and before a refresh. Without a layout manager nothing is written.
	 * With one, the first fully visible row (0 when none is) goes to the activity's own
	 * preferences, which refreshList reads back to scroll, along with the playlist's playback
	 * state name and current index when a list exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, pos);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before the method
					// returns.
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * A named preferences file, separate from the getPreferences store used for the list position;
	 * it holds the shuffle and repeat modes so they stay the same across launches.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Lowercases the fixed prefix, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Attaches a PlaylistAdapter on first use, or gives the existing adapter the current list,
	 * then scrolls to the saved row. If a service is bound, a pending auto-play starts only when
	 * the service is stopped, or paused on another playlist; either way the request is cleared.
	 * Example: with autoPlayTrack 3 and the service paused on this same playlist, nothing plays
	 * and autoPlayTrack becomes -1.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio372652));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// The saved row index comes from savePlaybackState, with 0 when none is stored.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean trackWasPlaying = playlist.matches(audioService.getPlaylist());
				// A track paused within this same playlist is left paused instead of being
				// replaced by the auto-play track.
				if (audioService.isStopped() || (audioService.isPaused() && !trackWasPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else if (pendingAutoPlay) {
				boolean trackWasPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !trackWasPlaying)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON list; the result arrives as
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist. onCreate passes
	 * 0 when it restores a track info dialog or lookup and DEFAULT_MAX_PLAYLIST_AGE otherwise.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {		
		Intent serviceIntent = new Intent("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.action.LOAD", null, this, Audio372652_PlaylistManager.class);
		serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.FILENAME", "Audio372652_playlist.json");
		serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
		
	}
	
	/**
	 * Rebuilds the playlist from the track resource arrays through the manager service. The
	 * manager gets a freshly built list carrying this screen's storage key, modes and id through
	 * its static slot, plus the resource ids of files, titles, descriptions and types, and it
	 * saves the result after expanding. PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast later
	 * stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio372652_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio372652/playlist_840631_495624_372652";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		// The seed list goes into the static slot before the intent is sent, so the service can
		// read it when it handles EXPAND.
		Audio372652_PlaylistManager.setLoadedPlaylist(builder.build());
		serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.FILES_RES_ID", R.array.Audio372652_track_files);
		serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio372652_track_titles);
		serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio372652_track_descriptions);
		serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio372652_track_types);
		serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.FILENAME", "Audio372652_playlist.json");
		serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		
		startRefreshAnimation();
	}
	
	/**
	 * True only when the service is bound, a local list exists and it matches the service's list;
	 * the transport UI and AudioServiceReceiver use it to ignore playback of other playlists.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Before API 23 there is no runtime grant for system settings writes, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * A missing TelephonyManager counts as phone-capable; only a reported PHONE_TYPE_NONE hides
	 * and refuses the ringtone option.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager != null ? telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
	}
	

	/**
	 * Swaps the refresh item's action view for a progress layout; when the item does not exist
	 * yet, progressPending records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean posted = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			posted = true;
		}
		progressPending = !posted;
	}
	
	/**
	 * Clears the progress view and any pending request; called when an expand ends or fails and
	 * from onStop.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}
	
	/**
	 * Redraws the transport bar from the service. The seek bar is looked up on every call because
	 * onStop clears it. When the service plays this playlist, the bar is enabled, its max set to
	 * the duration, the position and times filled in, polling started if playing, and a seek
	 * listener installed; otherwise everything resets to 0:00 with the no_track title, blinking
	 * stops and the list is redrawn.
	 */
	void updateUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
	    if (seekBar != null) {
		    if (audioService != null && isPlayingThisPlaylist()) {
		    	seekBar.setEnabled(true);
		    	if (audioService.hasTrack()) {
				    seekBar.setMax(audioService.getDuration());
				    // The title is taken from the service only when it is missing or shows
				    // no_track; playTrack clears titleView so that a newly started track always
				    // replaces the old title here.
				    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				    	setTrackTitle(audioService.getNowPlayingText());
				    }
	    			// Position and duration use -1 for unknown, shown as 0 progress and 0:00.
	    			int progress = audioService.getPosition();
					if (progress != -1) {
			    		seekBar.setProgress(progress);
			    		setCurrentTime(TimeFormatter.format(progress));
			    	}
					else {
			    		seekBar.setProgress(0);
			    		setCurrentTime("0:00");
			    	}
			    	int duration = audioService.getDuration();
			    	if (duration != -1) {
	    				setTotalTime(TimeFormatter.format(duration));
	    			}
			    	else {
			    		setTotalTime("0:00");
			    	}
			    	// Polling starts only while playing; a paused track keeps a static position.
			    	if (audioService.isPlaying()) {
				    	seekBar.postDelayed(progressUpdater, 1000);
			    	}
		    	}
		    	else {
		    		seekBar.setProgress(0);
		    	}
		    	
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; the programmatic setProgress calls from polling
						// and broadcasts come with fromUser false. A drag seeks the service only
						// when it plays this playlist, though the label follows the thumb either
						// way.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
							    setCurrentTime(TimeFormatter.format(progress));
							}
						}
						
					}
	
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
	
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
	
				});

			    updatePlayPauseButtons(audioService.isPlaying());
			}
		    else {
		    	seekBar.setEnabled(false);
		    	seekBar.setProgress(0);
		    	updatePlayPauseButtons(false);
	    		setCurrentTime("0:00");
	    		setTotalTime("0:00");
	    		setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
		    }
	    }
	}
	
	/**
	 * Stops the blink timer and forces the label visible, so a pause that ends mid-blink does not
	 * leave the time hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Exactly one of play and pause is visible: pause only when playerActive is true and the
	 * service is playing this playlist. Both buttons are looked up lazily and skipped when
	 * missing.
	 */
	private void updatePlayPauseButtons(boolean playerActive) {
		boolean showPause = false;
		
		if (playerActive && isPlayingThisPlaylist()) {
			showPause = true;
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
	    if (playButton != null) {
			if (showPause) {
		    	playButton.setVisibility(View.GONE);
			}
			else {
		    	playButton.setVisibility(View.VISIBLE);
			}
		}
	    
	    if (pauseButton == null) {
	    	pauseButton = (ImageButton)findViewById(R.id.pause);
		}
	    if (pauseButton != null) {
			if (showPause) {
		    	pauseButton.setVisibility(View.VISIBLE);
			}
			else {
		    	pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The three setters cache their view on first use and skip the update while the view cannot be
	 * found; onStop clears titleView so the next call looks it up again.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
	    if (totalTimeView != null) {
	    	totalTimeView.setText(totalTime);
	    }
	}
	
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
	    if (currentTimeView != null) {
	    	currentTimeView.setText(currentTime);
	    }
	}
	
	/**
	 * statusText is recorded before the view check, so the saved title stays right even when the
	 * view is missing.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
	    if (titleView != null) {
	    	titleView.setText(title);
	    }
	}
	
	
	/**
	 * Passing -1 takes the highlight from the toolbar theme's text colour, keeping the default
	 * when the theme attribute is absent; any other value is used as given. tintColor starts equal
	 * to the highlight and becomes the theme's secondary colour when a theme exists. The highlight
	 * goes to the transport icons and the title and time texts, the tint to the shuffle and repeat
	 * indicators, which updateShuffleIcon and updateRepeatIcon recolour by mode later.
	 */
	private void applyThemeColors(int color) {

        if (color == -1) {
            int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                this.highlightColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            this.highlightColor = color;
        }
        this.tintColor = this.highlightColor;

        int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), this.highlightColor);
        }
		
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.highlightColor);
		}
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(this.highlightColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null) {
			shuffleIndicatorView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicatorView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			repeatIndicatorView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(this.highlightColor);
		}
		
	}
	
	/**
	 * Maps a RingtoneManager type to its display label for toasts.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		String result;
		int resId;
		
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
				
			// Any other type ends here, so callers must pass one of the three RingtoneManager
			// types.
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		result = getString(resId);
	
		return result;
	}
	
	/**
	 * Managed dialog ids for showDialog; it must differ from DIALOG_TRACK_INFO (2), since
	 * onCreateDialog and onPrepareDialog tell the dialogs apart by id.
	 */
	static final int DIALOG_GETTING_INFO = 3;

	/**
	 * Null or empty text shows nothing; otherwise the shared Toast gets the new text and is shown
	 * again.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Applies a shuffle mode to both the local list and the service's list, updates the indicator,
	 * stores the mode in getPrefs and shows statusMessage when given. Choosing SHUFFLE reshuffles
	 * the local list first, so the service list check below compares against the new order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when there is no local playlist or its
				// play order differs from the local one.
				if (playlist == null || !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}

		// The icon and stored mode change even when neither list exists, so the next list built
		// picks up the mode through getShuffleMode.
		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	/**
	 * SEQUENTIAL and unknown modes reset the drawable and use the inactive tint; SHUFFLE keeps the
	 * drawable and takes the highlight colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case SHUFFLE:
					shuffleButton.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Sets the repeat mode on the service first, then on the local list, then refreshes the icon,
	 * stores the mode and shows statusMessage when given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one drawable with the highlight; ALL_TRACKS uses the plain
	 * drawable with the highlight; OFF and unknown modes use the plain drawable with the inactive
	 * tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					repeatIcon.setColorFilter(colorPrimary);
					repeatIcon.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * The stored name wins whenever the preferences store is available, with SEQUENTIAL when
	 * nothing is stored; the fallbacks to the local list, then the service, then SEQUENTIAL apply
	 * only when getPrefs returns null. A stored name that is not a constant of the enum makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Same order as getShuffleMode: the stored name first, with OFF as the default when nothing is
	 * stored, and the list or service fallbacks only without a preferences store.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	
	/**
	 * Both buttons share clickListener, which tells them apart by its which argument; closing the
	 * dialog by back or outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	// Hands the loaded playlist to the audio service, keeping the track that is currently playing.
	private void syncServicePlaylist(Playlist loaded) {
		// Callers set the playlist field to loaded before calling, so the first check compares the
		// service list with loaded itself. A different instance that does not match loaded leaves
		// the service untouched. One that matches has its current track carried over: the
		// service's index is kept when it still points at the current item; otherwise the item is
		// looked up in loaded, first as an item, then by URL. Example: service index 4 no longer
		// holds the playing item, which is found at 6 in loaded, so loaded's current index becomes
		// 6.
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.matches(loaded)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							currentIndex = loaded.indexOf(current);
							if (currentIndex == -1) {
								currentIndex = loaded.indexOf(current.url);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index not found in loaded (-1) leaves loaded's current index as it was.
					if (loaded.isValidIndex(currentIndex)) {
						loaded.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied whenever it had a list, so the new list
				// reports the same playing or paused state.
				loaded.playbackState = audioService.getPlaybackState();
			}
			// A service with no list still gets the loaded one installed, with its start index
			// reset to 0.
			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}
	

	/**
	 * Makes index current in the local list, reads that row's item through the adapter, installs
	 * the local list in the service with play-when-ready off, and sends the service's play action
	 * with TRACK_INDEX. A null item or unbound service stops after the index change, so nothing
	 * plays then.
	 */
	private void playTrack(int index) {
		
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = ((PlaylistAdapter)adapter).getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayWhenReady(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio372652.this, audioService.getClass());
			serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			// Clearing the cached title view makes updateUi take the new track's now-playing text.
			titleView = null;

			// When not bound yet, the same play intent is used for the bind, and
			// onServiceConnected redraws once the connection arrives.
			if (serviceBound) {
				updateUi();
			}
			else {
				bindRequested = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	
	// Activity lifecycle
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs in order: toolbar title, music controls inflated from their stub, transport button
		// listeners, the recycler, the app name id, launch extras, restored state, then the choice
		// of playlist source, volume stream, ad, display rotation and theme colours.
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio372652_activity_title);
		
		// The stub takes the music_controls layout; setInflatedId(NO_ID) keeps the layout's own
		// root id, which onToolbarSwatchReady looks up to colour the background.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
	        // The inflated layout keeps its own root id.
	        viewStub.setInflatedId(View.NO_ID);
	        if (viewStub.inflate() == null) {
	        	viewStub.setVisibility(View.GONE);
	        }
		}
		
	    if (playButton == null) {
	    	playButton = (ImageButton)findViewById(R.id.play);
		}
	    if (playButton != null) {
	    	playButton.setOnClickListener(this);
		}
	    if (pauseButton == null) {
	    	pauseButton = (ImageButton)findViewById(R.id.pause);
		}
	    if (pauseButton != null) {
	    	pauseButton.setOnClickListener(this);
		}
	    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
	    if (prevButton != null) {
	    	prevButton.setOnClickListener(this);
		}
	    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
	    if (nextButton != null) {
	    	nextButton.setOnClickListener(this);
		}
	    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
	    if (shuffleIndicator != null) {
	    	shuffleIndicator.setOnClickListener(this);
		}
	    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
	    if (repeatIndicator != null) {
	    	repeatIndicator.setOnClickListener(this);
		}

        // findViewById must find the recycler in audio_main; later code calls it without null
        // checks.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}
		

	    boolean canSkipRefresh = false;

	    // autoPlayTrack defaults to -1, so a launch without the extra plays nothing automatically.
	    Intent intent = getIntent();
	    if (intent != null) {
	    	autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_TRACK, -1);
	    	intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
	    }
	    
	    if (savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean(STATE_ShowingTrackInfo);
	    	// A restored track info dialog or pending lookup sets canSkipRefresh, which makes the
	    	// load below pass a max age of 0 instead of the default.
	    	canSkipRefresh = showingTrackInfo;
	    	lastFailedUrl = savedInstanceState.getString(STATE_LastBad7Html);
	    	pendingItem = savedInstanceState.getParcelable(STATE_GettingTrackInfo);
	    	if (pendingItem != null) {
	    		canSkipRefresh = true;
	    	}
	    	trackInfoTitle = savedInstanceState.getString(STATE_TrackInfoTitle);
	    	trackInfoAlbum = savedInstanceState.getString(STATE_TrackInfoAlbum);
	    	trackInfoArtist = savedInstanceState.getString(STATE_TrackInfoArtist);
	    	trackInfoYear = savedInstanceState.getString(STATE_TrackInfoYear);
	    	trackInfoShoutcast = savedInstanceState.getString(STATE_TrackInfoShoutcast);
	    	trackInfoDescription = savedInstanceState.getString(STATE_TrackInfoDescription);
	    	trackInfoScrollY = savedInstanceState.getInt(STATE_TrackInfoScrollY, 0);
    		statusText = savedInstanceState.getString(STATE_StatusText);
    		if (statusText != null) {
    			setTrackTitle(statusText);
    		}
    		// Spinner and refresh item flags come back so onCreateOptionsMenu rebuilds the menu as
    		// before.
    		progressPending = savedInstanceState.getBoolean(STATE_StartProgressWhenActionReady);
    		needRefreshAction = savedInstanceState.getBoolean(STATE_NeedRefreshAction);
	    	playlistExpandable = savedInstanceState.getBoolean(STATE_PlaylistIsExpandable);
	    }
	    
	    pendingAutoPlay = false;
	    
		// When the manager is already loading, no second load starts; a fresh start only
		// recomputes whether the list is expandable, and the spinner restarts if an expand is
		// under way. The result arrives through PlaylistManagerReceiver.
		if (!Audio372652_PlaylistManager.isLoading(this)) {
			// Whether the resources need expanding is decided from the track type and file arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio372652_track_types, R.array.Audio372652_track_files);
			
		    if (playlistExpandable) {
		    	needRefreshAction = true;
		    	long maxAgeMillis = canSkipRefresh ? 0 : DEFAULT_MAX_PLAYLIST_AGE;
		    	startPlaylistLoad(maxAgeMillis);
			}
		    else {
		    	// Not expandable: the list is built here from the four resource arrays with the
		    	// stored shuffle and repeat modes and this class name as its id, and shown at
		    	// once.
		    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		    	builder.storageKey = "Audio372652/playlist_840631_495624_372652";
		    	Playlist.PlaylistBuilder loaded = builder.withTracks(this,
		    			R.array.Audio372652_track_files,
		    			R.array.Audio372652_track_titles,
		    			R.array.Audio372652_track_descriptions,
		    			R.array.Audio372652_track_types);
		    	loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
		    	loaded.shuffleMode = getShuffleMode();
		    	loaded.repeatMode = getRepeatMode();
		    	loaded.playlistId = getClass().getName();
		    	playlist = loaded.build();
				refreshList();
		    }
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio372652_track_types, R.array.Audio372652_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio372652_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
	    
		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC); 
		  
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
		// -1 asks for theme-derived colours until onToolbarSwatchReady passes a tint.
		applyThemeColors(-1);
	}
	
	
	/**
	 * Binds to the audio and cache services and registers the four local receivers; onStop undoes
	 * each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The audio bind carries the START action and a player type of 0; a bind already pending
		// or connected is not repeated.
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.audio.action.START", null, Audio372652.this, AudioService.class);
			serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service bind runs on every start; onStop unbinds it only when this returned
		// true.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// All four receivers use LocalBroadcastManager, so they hear broadcasts sent inside this
		// process only.
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.STATE_CHANGED");
			filter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				broadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.broadcast.DELETED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}
		
		// Runs before the service connects, so it usually shows the disabled no_track state until
		// onServiceConnected calls updateUi again.
		updateUi();
	}
	
	
	@Override
	protected void onRestart() {
		// For expandable lists, the manager's saved status picks the follow-up: EXPANDED expands
		// again from the resources, SAVED reloads the saved file with the default max age, and any
		// other status does nothing.
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resume();

			PlaylistStatus status = Audio372652_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DEFAULT_MAX_PLAYLIST_AGE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// The list position and playback state are written each time the screen leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onDestroy() {
		// The lookup is cancelled with interrupt and its references dropped before the activity
		// goes away; audioService is cleared too.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }
	
    /**
     * Reconciles every playlist item's cache entry with storage and playback on a background
     * thread and returns whether any entry changed, so onPostExecute redraws the list only when
     * needed. It reads the outer activity's playlist and services directly while it runs.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    	/**
    	 * Set by AudioCacheServiceReceiver before execute; doInBackground needs it.
    	 */
    	Audio372652 activity;
    	
		@Override
		protected Object doInBackground(Object... params) {
			boolean changed = false;
			
			// Without a playlist or a bound cache service the task reports no change.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageMounted = CacheEnvironment.isStorageMounted();
				
				boolean isPlayingPlaylist = false;
				// Queued downloads start only while online.
				boolean queueLive = CacheEnvironment.isOnline();
				
				if (activity.audioService != null) {
					isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is used as current; the
					// state step below also requires isPlayingPlaylist, so it sets nothing in that
					// case.
					AudioItem current = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
					
					for (int i = 0; i < count; i++) {
						if (this.isCancelled()) {
							break;
						}
						
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileUri = item.url;
							boolean isCurrent = item.matches(current);

							// Items with no cache entry skip the availability and queue checks but
							// can still get the playing state below.
							if (activity.cacheService.hasEntry(fileUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fileUri);
								// An entry stays available only while storage is mounted and its
								// file exists.
								if (cacheItem.available) {
									if (!(storageMounted && activity.cachedFileExists(fileUri))) {
										activity.cacheService.setAvailable(fileUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Downloaded but unavailable entries are re-enabled when
									// storage is mounted with the file present; otherwise they
									// fall back to NONE.
									if (storageMounted && activity.cachedFileExists(fileUri)) {
										activity.cacheService.setAvailable(fileUri, true);
									}
									else {
										activity.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								
								// The queue and playing checks use the state read before the
								// updates above.
								CacheItem.CacheState newState = cacheItem.state;

								if (queueLive && newState == CacheItem.CacheState.QUEUED) {	// Download queued items.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadDefault(item.url);
									}
								}
								else if (newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING entry is set to STOPPED once it is no
									// longer the current item of the playing playlist.
									if (!isPlayingPlaylist || !isCurrent) {		// Stop Playing items that are no longer selected.
										activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; when stopped, continue skips it
							// without marking a change.
							if (isPlayingPlaylist && isCurrent) {	// Set current item to appropriate state.
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								}
								else {
									continue;
								}
								activity.cacheService.setStatus(fileUri, newState);
								changed = true;
							}

						}
					}
				}
				else {
					// With no audio service, only availability is reconciled: downloaded but
					// unavailable entries become available when the file is present and NONE
					// otherwise, and available entries whose file is gone become unavailable.
					int count = activity.playlist.size();

					for (int i = 0; i < count; i++) {
						if (this.isCancelled()) {
							break;
						}
						
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileUri = item.url;

							if (activity.cacheService.hasEntry(fileUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fileUri);
								if (!cacheItem.available) {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageMounted && activity.cachedFileExists(fileUri)) {
										activity.cacheService.setAvailable(fileUri, true);
									}
									else {
										activity.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
									}
								}
								else {
									if (storageMounted && activity.cachedFileExists(fileUri)) {
										continue;
									}
									activity.cacheService.setAvailable(fileUri, false);
								}
								changed = true;
							}
						}
					}
				}

			}

			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// Cancelled tasks and runs with no change leave the list alone.
			boolean changed = (Boolean)result;
			
			if (!this.isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        
        // The item is saved only while a lookup is pending; onCreate reads it back to decide on
        // canSkipRefresh.
        if (pendingItem != null) {
        	savedInstanceState.putParcelable(STATE_GettingTrackInfo, pendingItem);
        }
        savedInstanceState.putString(STATE_LastBad7Html, lastFailedUrl);
        savedInstanceState.putBoolean(STATE_ShowingTrackInfo, showingTrackInfo);
        // The scroll offset is read from the live dialog and saved only while it shows and its
        // scroll view exists; otherwise the key is absent and onCreate uses 0.
        if (showingTrackInfo) {
	    	if (trackInfoView != null) {
	    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
	    		if (scrollView != null) {
	    			trackInfoScrollY = scrollView.getScrollY();
			        savedInstanceState.putInt(STATE_TrackInfoScrollY, trackInfoScrollY);
	    		}
	    	}
        }
        savedInstanceState.putString(STATE_TrackInfoTitle, trackInfoTitle);
        savedInstanceState.putString(STATE_TrackInfoAlbum, trackInfoAlbum);
        savedInstanceState.putString(STATE_TrackInfoArtist, trackInfoArtist);
        savedInstanceState.putString(STATE_TrackInfoYear, trackInfoYear);
        savedInstanceState.putString(STATE_TrackInfoShoutcast, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TrackInfoDescription, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_StartProgressWhenActionReady, progressPending);
        savedInstanceState.putBoolean(STATE_NeedRefreshAction, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PlaylistIsExpandable, playlistExpandable);
        savedInstanceState.putString(STATE_StatusText, statusText);
    }
	
	
    @Override
    protected void onStop() {
        super.onStop();
		// An expandable list is handed to the manager for saving unless a save is already running.
		if (playlistExpandable && !Audio372652_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
    	// A running cache sync is cancelled, since its result would target a screen whose
    	// receivers go away here.
    	if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A requested bind is undone even before it connects; both flags reset so the next
		// onStart binds again.
		if (bindRequested) {
			unbindService(serviceConnection);
	        serviceBound = false;
	        bindRequested = false;
	    }
		// Only a bind that succeeded in onStart is undone, and the flag is reset so the next
		// onStart binds again.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

        if (serviceReceiver != null) {
        	broadcastManager.unregisterReceiver(serviceReceiver);
        	serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
        	broadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }

		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

        // Cached views are dropped so setTrackTitle and updateUi look them up again after a
        // restart.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

	/**
	 * The manager receives the current list through its static slot before the SAVE intent, and
	 * writes it under the same file name that startPlaylistLoad reads.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.action.SAVE", null, this, Audio372652_PlaylistManager.class);
		serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.FILENAME", "Audio372652_playlist.json");
		Audio372652_PlaylistManager.setLoadedPlaylist(playlist);
		startService(serviceIntent);
	}

	// Activity UI
	
	@Override
	protected void setContentView() {
    	// audio_main must contain the recycler, the music_controls stub and the ad layout used in
    	// onCreate.
    	setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    public void onBackPressed() {
   		super.onBackPressed();
   }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	    // Checks the submenu entries that match the stored modes: SEQUENTIAL marks shuffle off and
	    // any other shuffle mode marks it on; ONE_TRACK and ALL_TRACKS mark their entries and
	    // everything else marks repeat off.
	    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
	    if (shuffleModeItem != null) {
	    	SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
	    	if (shuffleModeMenu != null) {
	    		Playlist.ShuffleMode mode = getShuffleMode();
	    		int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
	    		MenuItem modeItem = shuffleModeMenu.findItem(id);
	    		if (modeItem != null) {
	    			modeItem.setChecked(true);
	    		}
	    	}
	    }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
        	SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
        	if (repeatModeMenu != null) {
        		Playlist.RepeatMode mode = getRepeatMode();
        		int index;
        		switch (mode) {
	        		case ONE_TRACK:
	        			index = R.id.repeat_mode_single;
	        			break;
	        		case ALL_TRACKS:
	        			index = R.id.repeat_mode_all;
	        			break;
	        		case OFF:
        			default:
	        			index = R.id.repeat_mode_off;
	        			break;
	        	}
        		MenuItem modeItem = repeatModeMenu.findItem(index);
        		if (modeItem != null) {
        			modeItem.setChecked(true);
        		}
        	}
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    
	    // When sharing is enabled the action is pinned to the toolbar with its icon; otherwise it
	    // is removed.
	    if (shareMenuEnabled) {
	    	MenuItem shareItem = menu.findItem(R.id.share);
	    	if (shareItem != null) {
			    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
 				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
	    } else {
	    	menu.removeItem(R.id.share);
	    }

	    // The refresh item is kept only while needRefreshAction is set; a spinner requested before
	    // the menu existed starts now.
	    if (needRefreshAction) {
				refreshMenuItem = menu.findItem(R.id.refresh);
	        if (progressPending) {
		        startRefreshAnimation();
			}
	    } else {
	    	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
		}

		// The base class gets the inflater and menu through its three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// result true marks the item handled; false passes it on to super, which the shuffle
		// entries always do and the repeat entries do when there is no playlist.
		boolean result = true;
		
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
				
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					result = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					result = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					result = false;
				}
				break;

			// The list position is saved before the expand so refreshList can scroll back to it
			// once PLAYLIST_EXPANDED arrives.
			case R.id.refresh:
					savePlaybackState();
					expandPlaylist();
					getEventName();
					getActivityTitleForAnalytics();
					break;
					
			// Share text prefers the service's now-playing text, with the URL appended for web
			// links; without a service track it describes the local current item; when still empty
			// it uses the app name in the listening_to string.
			case R.id.share: {
				String text = "";

				// hasTrack is asked of the service whichever playlist it is playing, so the shared
				// text can come from another list.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem trackItem = this.audioService.getCurrentItem();
					if (trackItem != null && trackItem.isWebLink()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += trackItem.url;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = describeTrack(this.playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				break;
			}

			default:
				result = false;
				break;
		}
		
		if (result) {
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}	
    }

	// Permission Requests
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from requestStorageForRingtone; a grant sets the ringtone for the
		// stored index, while a denial or an empty result array, as from an interrupted request,
		// does nothing. Other codes go to super.
		switch (requestCode) {
			case 1:		// WRITE_EXTERNAL_STORAGE / RINGTONE
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case 2:		// WRITE_EXTERNAL_STORAGE / NOTIFICATION
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case 3:		// WRITE_EXTERNAL_STORAGE / ALARM
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
		        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// The pending request is cleared after every result, so one grant sets one sound.
		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}
	
	// Activity Results
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The write-settings screen gives no grant result, so canWriteSettings is checked again
		// instead of resultCode. When allowed and a request is still pending, the flow goes on to
		// the storage permission step; otherwise the pending request is dropped.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
			    if (canWriteSettings()) {
			        if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
				    	requestStorageForRingtone(pendingPermissionRequest, pendingItemIndex);
			        }
			    }
			    else {
					pendingPermissionRequest = -1;
					pendingItemIndex = -1;
			    }
				break;
				
			default:
				break;
		}
		// super runs for every request code after the write-settings handling.
		super.onActivityResult(requestCode, resultCode, intent);
	}

    
    // View.OnClickListener
	@Override
    public void onClick(View v) {
    	// play installs the local list in the service and starts it at the list's current index,
    	// or 0 without a list; pause and stop send those service actions.
    	if (v != null) {
    		int id = v.getId();
    		if (id == R.id.play) {
    	    	if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
		    		Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio372652.this, audioService.getClass());
		    		serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		    		serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PLAYER_TYPE", 0);
		    		startService(serviceIntent);
		    		
		    		getEventName();
		    		getActivityTitleForAnalytics();
	    		}
    		} else if (id == R.id.pause) {
    	    	if (audioService != null) {
		    		Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio372652.this, audioService.getClass());
		    		startService(serviceIntent);
	    		}
    		} else if (id == R.id.stop) {
    	    	if (audioService != null) {
		    		Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio372652.this, audioService.getClass());
		    		startService(serviceIntent);
	    		}
    		} else if (id == R.id.prev) {
				// While this playlist plays, the service moves to the previous track; otherwise
				// only the local cursor moves and the list redraws, with nothing starting.
				if (isPlayingThisPlaylist()) {
		    		Intent serviceIntent = new Intent(audioService.getPrevAction(), null, Audio372652.this, audioService.getClass());
		    		startService(serviceIntent);
			    }
				else if (playlist != null){
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
    		} else if (id == R.id.next) {
				// Same split as previous: the service advances while this list plays, otherwise
				// the local list advances with a MANUAL trigger.
				if (isPlayingThisPlaylist()) {
		    		Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio372652.this, audioService.getClass());
		    		startService(serviceIntent);
			    }
				else if (playlist != null){
					playlist.advance(Playlist.AddTrigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
    		} else if (id == R.id.indicator_shuffle) {
    			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows the
    			// matching toast.
    			Playlist.ShuffleMode mode = getShuffleMode();
    			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
    				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			}
    			else {
    				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    			}
    		} else if (id == R.id.indicator_repeat) {
    			// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
    			// toast for each.
    			Playlist.RepeatMode mode = getRepeatMode();
    			switch (mode) {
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
	}

	@Override
    public void onDelayedAdLoad() {
		// Loads the ad into the same content layout that onCreate uses.
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	// Dialogs
	
	/**
	 * Fills the track info dialog's views from the trackInfo fields; does nothing before
	 * onCreateDialog has inflated trackInfoView.
	 */
	void updateTrackInfoViews() {
			if (trackInfoView != null) {
				TextView text;
				View heading;
				View line;
				
				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					// An empty or null title shows the track_has_no_title string; the title
					// section is never hidden.
					text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				
				// Each following section shows heading, divider and text only when its field has
				// text, and hides all three otherwise.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The saved scroll is restored only when a description is shown; the
						// scroll is posted so it runs after the new text is laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				updateTrackInfoViews();
			}
		}
		else if (id == DIALOG_GETTING_INFO) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream whose URL is not new goes straight to showTrackInfo with empty
				// info, without a network request.
				if (item.type.isLiveStream()) {
			    	if (!isNewTrackUrl(item.url)) {
			    		showTrackInfo(item, ShoutcastInfo.empty());
			    	}
			    	else {
				        pendingItem = item;
				        // The remote lookup gets a listener for the result and a separate notifier
				        // for errors.
				        RemoteMetadataTask task = new RemoteMetadataTask(new Audio372652TrackListener(this, item), new Audio372652TrackInfoErrorNotifier(this));
				        metadataTask = task;
						task.execute(new String[] { item.url } );
			    	}
			    }
				else {
			        pendingItem = item;
			        final TrackInfoListener callback = new Audio372652TrackInfoLoadHandler(this, item);
					
					// Asset items are opened from the APK assets, with the playlist folder as a
					// prefix when it is not empty; other items are read from their URL.
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
				        metadataTask = task;
				        try {
				        	// Example: folder music and URL a.mp3 give music/a.mp3; a null or
				        	// empty folder leaves the URL as is.
				        	String assetPath = item.url;
				        	String folderPath = playlist.folder;
				        	if (folderPath != null && !"".equals(folderPath)) {
				        		assetPath = folderPath + "/" + assetPath;
				        	}
				        	AssetFileDescriptor afd = getAssets().openFd(assetPath);
							task.execute(new AssetFileDescriptor[] { afd } );
						} catch (IOException e) {
							// When the asset cannot be opened, the lookup is dropped and an
							// updater is posted for the item instead of a metadata result.
							e.printStackTrace();
					    	metadataTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Audio372652TrackInfoUpdater(this, item));
							}
						}
					}
					else {
						StreamMetadataTask task = new StreamMetadataTask(callback);
				        metadataTask = task;
						task.execute(new String[] { item.url } );
					}
			    }
			}
			else {
				// Without a pending item, the progress dialog removes itself on a posted runnable.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_INFO);
						}
					});
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		
		switch (id) {

			// Each creation inflates a new view into trackInfoView; OK and cancel both clear
			// showingTrackInfo so a recreated activity does not reopen the dialog.
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
					    	showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
					    	showingTrackInfo = false;
						}
					});
				result = builder.create();
				break;
			
			case DIALOG_GETTING_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels a running lookup and removes the dialog,
				// so the next showDialog builds and prepares it anew.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				result = progress;
				break;
				
			default:
				result = super.onCreateDialog(id);
				break;
		}
		
		return result;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static helper with the "material" key.
		return parentHelper.canReachParent(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String result = getString(R.string.Audio372652_activity_title);
		return result;
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int tint) {
		// A swatch of -1 leaves the music controls background unchanged; the tint still goes to
		// applyThemeColors, where -1 means colours from the theme.
		if (swatch != -1) {
			toolbarSwatch = swatch;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatch);
			}
		}

		applyThemeColors(tint);

	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected boolean isDetailActivity() {
		// Always false for this screen.
		boolean result = false;
		
		result = false;

		return result;
	}

	// Broadcast receivers

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		/**
		 * LOADED and EXPANDED both adopt the manager's loaded list, apply the stored modes, sync
		 * it into the service, redraw the list and refresh the icons. LOADED also saves the list
		 * back, redraws the transport bar and resumes blinking when paused. NOT_LOADED falls back
		 * to expanding from resources, EXPANDED stops the spinner, SAVED does nothing, and ERROR
		 * stops the spinner only for ERROR_EXPANDING.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, so it compares the service list with the
				// old local list; a service with no list counts as playing this one.
				boolean playingThisPlaylist = false;
				if (audioService != null) {	// Player exists, check if it is playing this playlist
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
						playingThisPlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager leaves its result in a static slot, read once per broadcast; a null
				// slot leaves the screen as it was.
				Playlist loaded = Audio372652_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The adopted list, now carrying the stored modes, is handed back to the
					// manager for saving.
					savePlaylist();

					// When the service was on the old list, the new instance is installed so its
					// playback follows the refreshed tracks.
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
						    }
						}
					}
				}
			}
			else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list was usable, so the list is rebuilt from the resource arrays, which
				// ends in PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisPlaylist = false;
				if (audioService != null) {	// Player exists, check if it is playing this playlist
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
						playingThisPlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio372652_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.Audio372652.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A missing STATUS extra is ignored; a name that is not a PlaylistStatus constant
				// makes valueOf throw.
				String statusName = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
			
		}
	}

	/**
	 * Any cache broadcast restarts reconciliation: a running task is cancelled and a new one is
	 * made, because an AsyncTask runs only once. The list is redrawn at once and again after the
	 * task if it changed something.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Handler for broadcasts.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio372652.this;
			cacheTask.execute();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Updates the transport bar from AudioService broadcasts; all of them are ignored unless the
	 * service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handler for Player Service broadcasts.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist()) {
				return;
			}

			// STATE_CHANGED carries the new state name in the STATE extra; a missing or unknown
			// name makes valueOf throw. Each state redraws the list after its own handling.
			if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.STATE_CHANGED".equals(action)) {
				
				String stateString = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.STATE");
				intent.getIntExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PLAYER_TYPE", 0);
				
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
				
				switch (newState) {
					// Preparing shows the new title and the pause button, stops blinking and
					// resets the position to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// Stopped resets the bar and time, shows play, stops blinking, and blanks the
					// title unless it already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					// Playing runs a full updateUi, which sets the duration and restarts position
					// polling.
					case Playing:

						updateUi();
						updatePlayPauseButtons(true);
						stopBlinking();
								
						break;

					// Paused shows play and starts blinking the time label.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;

				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
				
			} else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.POSITION_CHANGED".equals(action)) {
				// POSITION_CHANGED moves the bar and label to SEEK_POSITION, defaulting to 0, when
				// the seek bar is cached.
				int progress;
			    
				if (seekBar != null) {
		    		progress = intent.getIntExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.SEEK_POSITION", 0);
		    		seekBar.setProgress(progress);
				    setCurrentTime(TimeFormatter.format(progress));
			    }
			    
				return;
				
			} else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, other text is blanked
				// unless the title shows no_track, matching the Stopped handling above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				
				setTrackTitle(nowPlayingText);
				
			} else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.broadcast.ERROR".equals(action)) {
				// Service errors replace the title with their message; a missing message leaves
				// the title as it was.
				String errorText = intent.getStringExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
		
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Handler for broadcasts.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	


	/**
	 * On connection: redraw, resume blinking when paused on this playlist, reconcile the service's
	 * list with the local one, run any pending auto-play, and refresh the shuffle and repeat
	 * icons.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
	        serviceBound = true;
	        updateUi();
			
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
				    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				        if (blinker != null) {
				        	blinker.start();
				        }
				    }
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, receives the local list without
				// starting playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {		// Service has no playlist yet
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
				} else {
					// When the lists match, the screen adopts the service's instance, which keeps
					// its current track and position, and points the adapter at it; non-matching
					// lists are left alone.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setPlayWhenReady(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Auto-play runs here when the playlist was ready before the service; refreshList
				// handles the reverse order.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
	        // Only the bound flag is cleared; audioService still refers to the old instance until
	        // onDestroy.
	        serviceBound = false;
		}
		
    };

    /**
     * Selects the shared audio_cache.dat file, then merges this screen's own cache file into it;
     * the merge comes after selection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
	        cacheBound = true;
	        cacheService.selectFile("audio_cache.dat");
	        cacheService.loadAndMerge("Audio372652_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
	        cacheBound = false;
	        // pendingCallback is cleared along with the bound flag.
	        pendingCallback = null;
		}
		
    };
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// The item id carries the playlist position and the group id the action, as set by
    	// onPlaylistItemContextMenu; an id of -1 goes to super.
    	int id = item.getItemId();
    	if (id == -1) {
    		return super.onContextItemSelected(item);
    	}

		int type = item.getGroupId();
		switch (type) {
			case 1: {	// Ringtone
					if (this.ringtoneEnabled) {
					    // Without write-settings access, the settings screen comes first and
					    // onActivityResult continues to the storage step; with it, the storage
					    // permission step runs directly.
					    if (canWriteSettings()) {
					    	requestStorageForRingtone(1, id);
					    }
					    else {
					    	requestWriteSettings(1, id);
					    }
					}
				}
				break;
			
			case 2: {	// Notification Sound
					if (this.notificationEnabled) {
					    if (canWriteSettings()) {
					    	requestStorageForRingtone(2, id);
					    }
					    else {
					    	requestWriteSettings(2, id);
					    }
					}
				}
				break;
			
			case 3: {	// Alarm Sound
					if (this.alarmEnabled) {
					    if (canWriteSettings()) {
					    	requestStorageForRingtone(3, id);
					    }
					    else {
					    	requestWriteSettings(3, id);
					    }
					}
				}
				break;
			
			// Shares describeTrack for the chosen row, falling back to the app name when that text
			// is empty.
			case 4: {	// Share Item
					if (this.shareEnabled) {
		    			Intent intent = null;
						if (this.playlist != null) {
							AudioItem trackItem = this.playlist.getItem(id);
							if (trackItem != null) {
								String text = describeTrack(trackItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
								}
								intent = new Intent(Intent.ACTION_SEND);
							    intent.setType("text/plain");
							    intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
				}
				break;
			
			case 6: {	// Show Track Info
				    	if (this.playlist != null) {
							AudioItem trackItem = this.playlist.getItem(id);
							if (trackItem != null) {
								trackItem.type.isLiveStream();
						        // Setting pendingItem before showDialog is required:
						        // onPrepareDialog reads it to start the lookup.
						        pendingItem = trackItem;
						        showDialog(DIALOG_GETTING_INFO);
					    	}
				    	}
					}
				break;
			
			// Builds a PLAY intent for the chosen row with its playlist id, the manager's action
			// prefix, the title and a PendingIntent that reloads the saved playlist, and hands it
			// as a PendingIntent to the cache download with autoplay. Each PendingIntent gets its
			// own IdGenerator.next() request code.
			case 11: {	// Play with Cache
						if (this.playlist != null) {
							AudioItem trackItem = this.playlist.getItem(id);
							if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
								int requestCode = IdGenerator.next();
								// The load intent below reads the saved list, also one built at once.
								savePlaylist();
								Playlist playlist = this.playlist;
								String trackTitle = trackItem.title;

								Intent audioIntent = new Intent("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.audio.action.PLAY", null, this, AudioService.class);
								audioIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TRACK_INDEX", id);
								audioIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									audioIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PLAYLIST_ID", playlist.id);
								}
								audioIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PLAYLIST_MANAGER_PREFIX", Audio372652_PlaylistManager.getActionPrefix());
								if (trackTitle != null && !trackTitle.isEmpty()) {
									audioIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.TITLE", trackTitle);
								}
								Intent loadIntent = Audio372652_PlaylistManager.createLoadIntent(this, "Audio372652_playlist.json");
								audioIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

								// A null PendingIntent shows the service error toast instead of
								// starting the download.
								PendingIntent playWithCachePendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
								
								// With the cache service bound the download is requested directly;
								// otherwise a DOWNLOAD intent carries the URI, autoplay and the
								// PendingIntent to start it.
								if (playWithCachePendingIntent != null) {
									if (this.cacheService != null) {
										this.cacheService.downloadFile(trackItem.url, false, true, playWithCachePendingIntent);
									}
									else {
										Intent serviceIntent = new Intent("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FROM_URI", trackItem.url);
										serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.AUTOPLAY", true);
										serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.AUTOPLAY_INTENT", playWithCachePendingIntent);
										startService(serviceIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
					    	}
						}
					}
					break;
			
			// Downloads without autoplay, for downloadable items that are not live streams,
			// directly or through a DOWNLOAD intent when the cache service is not bound.
			case 12: {	// Save to Cache
				    	if (this.playlist != null) {
							AudioItem trackItem = this.playlist.getItem(id);
							if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
								String trackUri = trackItem.url;
								if (this.cacheService != null) {
									this.cacheService.downloadDefault(trackUri);
								} else {
									Intent serviceIntent = new Intent("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FROM_URI", trackUri);
									serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.AUTOPLAY", false);
									startService(serviceIntent);
								}
							}
				    	}
					}
				break;

			// Cancelling needs a bound cache service; without one nothing happens.
			case 13: {	// Cancel caching
					if (this.playlist != null && this.cacheService != null) {
						AudioItem trackItem = this.playlist.getItem(id);
						if (trackItem != null) {
							this.cacheService.cancelDownload(trackItem.url);
						}
					}
				}
				break;

			// Groups 14 and 15 both play the chosen row through playTrack.
			case 14:
			case 15: {	// Play
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			
			// Pause and stop act only when the row is the service's current track in this
			// playlist, matching the condition that adds these entries to the menu.
			case 16: {	// Pause track
							if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
								this.audioService.startIndex = 0;
								this.audioService.setPlayWhenReady(false);
								Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, Audio372652.this, this.audioService.getClass());
								startService(serviceIntent);									
							}
						}
						break;
				
			case 17: {	// Stop track
				    	if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
							this.audioService.startIndex = 0;
							this.audioService.setPlayWhenReady(false);
							Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, Audio372652.this, this.audioService.getClass());
							startService(serviceIntent);									
						}
				    }
					break;
				
			// When the row is the one playing, the service seeks to 0 and the cached position is
			// zeroed; for any other row only the cached position is zeroed, which needs the cache
			// service. A change redraws the list.
			case 18: {	// Reset track
					if (this.audioService != null && this.playlist != null) {
						boolean changed = false;
					    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
							this.audioService.startIndex = 0;
							this.audioService.setPlayWhenReady(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setPosition(this.playlist.urlAt(id), 0);
							}
							changed = true;
						} else if (this.cacheService != null) {
							this.cacheService.setPosition(this.playlist.urlAt(id), 0);
							changed = true;
						}
					    if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			
			// Deletes the cached file directly, or through a DELETE intent when the cache service
			// is not bound.
			case 19: {	// Delete from Cache
					if (this.playlist != null) {
						AudioItem trackItem = this.playlist.getItem(id);
						if (trackItem != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteCachedFile(trackItem.url);
							} else {
								Intent serviceIntent = new Intent("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.lanterio.lagu.nissasabyan.atouna.el.toufoule.extra.FROM_URI", trackItem.url);
								startService(serviceIntent);
							}
						}
					}
				}
				break;
			
			default:
				return super.onContextItemSelected(item);
				
		}
    	
    	return true;
    }
	
    @Override
    public void onPlaylistItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(position)) {
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null) {
					// With a valid item the header shows its title and Track Info is offered; a
					// null item gets the generic title.
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				// Ringtone also requires a phone radio, so it never shows on devices without one.
				if (ringtoneEnabled && isPhoneCapable()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
				// Caching entries are offered only for downloadable items that are not live
				// streams, the same test onContextItemSelected repeats.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				if (audioItem != null && this.cacheService != null) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				if (audioItem != null) {
					menu.add(14, position, 0, R.string.audio_context_menu_play);
				}
				// Pause and stop appear only for the row the service is playing in this playlist;
				// rewind appears for any row while the service is bound.
				if (this.audioService != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				}
				if (this.audioService != null) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				if (audioItem != null) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
    }

	@Override
	public void onPlaylistItemClick(int trackIndex) {
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (trackIndex < 0) {
			return;
		}
		
		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

    /**
     * Managed dialog id; must differ from DIALOG_GETTING_INFO (3).
     */
    static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; both sides must use the same key for
	 * each value.
	 */
	private static final String STATE_LastBad7Html = "LastBad7Html";
	private static final String STATE_ShowingTrackInfo = "ShowingTrackInfo";
	private static final String STATE_GettingTrackInfo = "GettingTrackInfo";
	private static final String STATE_TrackInfoTitle = "TrackInfoTitle";
	private static final String STATE_TrackInfoAlbum = "TrackInfoAlbum";
	private static final String STATE_TrackInfoArtist = "TrackInfoArtist";
	private static final String STATE_TrackInfoYear = "TrackInfoYear";
	private static final String STATE_TrackInfoShoutcast = "TrackInfoShoutcast";
	private static final String STATE_TrackInfoDescription = "TrackInfoDescription";
	private static final String STATE_TrackInfoScrollY = "TrackInfoScrollY";
	private static final String STATE_StartProgressWhenActionReady = "StartProgressWhenActionReady";
	private static final String STATE_NeedRefreshAction = "NeedRefreshAction";
	private static final String STATE_PlaylistIsExpandable = "PlaylistIsExpandable";

	private static final String STATE_StatusText = "StatusText";

	/**
	 * Keys in the activity's getPreferences store written by savePlaybackState; refreshList reads
	 * the list index back.
	 */
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_LIST_INDEX = "listIndex";
	
	/**
	 * Request code for the write-settings screen, apart from the permission request codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the load's max age in onCreate and onRestart.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000;	// 24 hours
	
	/**
	 * Launch intent extras: the auto-play track index, read with -1 as default, and the
	 * notification flag.
	 */
	private static final String EXTRA_AUTO_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Keys in the getPrefs store for the shuffle and repeat mode names.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Read by isNewTrackUrl and saved across recreation; volatile makes a write from any thread
	 * visible to later reads on the UI thread.
	 */
	volatile String lastFailedUrl;

}
