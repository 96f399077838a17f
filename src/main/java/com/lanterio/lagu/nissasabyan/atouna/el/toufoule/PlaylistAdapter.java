/*
 * Binds a Playlist's tracks to RecyclerView rows built from a layout the caller picks.
 * onCreateViewHolder inflates a row, and ViewHolder wires its clicks and context menu to the two
 * listeners. onBindViewHolder fills the title, description and one status line. It takes playing
 * or paused from the playlist's current index and playback state, and only then falls back to the
 * download cache. The playlist is the only changing state: setPlaylist swaps it and redraws every
 * row, and a null playlist shows an empty list.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist in a RecyclerView: title, description and a status line
 * (playing / paused for the current track, else downloaded). Row taps and row context menus are
 * passed on to the screen with the row's adapter position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	public interface ItemClickListener
	{
		void onPlaylistItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onPlaylistItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null; getItemCount then reports 0 and getItem returns null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context c, ItemClickListener click, ContextMenuListener menu, Playlist playlist, int rowLayout)
	{
		this.context = c;
		this.clickListener = click;
		this.menuListener = menu;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist p)
	{
		playlist = p;
		// Rebinds every row, so the row count and the status lines follow the new playlist.
		notifyDataSetChanged();
	}

	/**
	 * The item at position, or null when out of range or without a playlist.
	 */
	public AudioItem getItem(int position)
	{
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
		// the layout params in the row XML are applied.
		View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
		return new ViewHolder(row);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = getItem(position);
		holder.title.setText((item != null) ? item.title : null);
		holder.description.setText((item != null) ? item.description : null);
		// 0 means no status, which works because a resource id is never 0.
		int status = 0;
		// A current track in any state other than Playing or Paused keeps 0 here and is checked
		// against the cache below.
		if (playlist != null && playlist.isCurrentIndex(position))
		{
			if (playlist.playbackState == AudioService.PlaybackState.Playing)
			{
				status = R.string.row_playing;
			}
			else if (playlist.playbackState == AudioService.PlaybackState.Paused)
			{
				status = R.string.row_paused;
			}
		}
		// Example: a downloaded track that is current and paused shows only "paused", because the
		// cache is read only when no play state was chosen.
		if (status == 0 && item != null)
		{
			AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
			if (map != null && map.isAvailable(item.url))
			{
				status = R.string.row_downloaded;
			}
		}
		if (status != 0)
		{
			holder.status.setText(status);
			holder.status.setVisibility(View.VISIBLE);
		}
		else
		{
			// Rows are recycled, so a row reused from a playing track must be cleared and hidden
			// here.
			holder.status.setText("");
			holder.status.setVisibility(View.GONE);
		}
	}

	/**
	 * One row; forwards its clicks and context menu to the screen.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final TextView status;

		ViewHolder(View row)
		{
			super(row);
			// The row layout must contain these three ids; a missing one leaves null, and binding
			// then fails.
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			status = (TextView) row.findViewById(R.id.row_status);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
			// removed or data changes are pending, so listeners must check the range.
			clickListener.onPlaylistItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			menuListener.onPlaylistItemContextMenu(menu, getAdapterPosition());
		}
	}
}
