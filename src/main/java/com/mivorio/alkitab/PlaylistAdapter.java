package com.mivorio.alkitab;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of an audio page: one row per track of its playlist, in the page's row layout, the
 * current track marked. It hands taps and each row's context menu to the page, and adds to that menu
 * the player and cache actions that the page handles by group, except on the list pages.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/** Context-menu groups that the pages handle: 11 download and play, 12 download, 13 cancel, 14 play, 16 pause, 17 stop, 18 reset the saved position, 19 delete. */
	private static final int[][] TRACK_ACTIONS = {
			{14, R.string.audio_context_menu_play},
			{16, R.string.audio_context_menu_pause},
			{17, R.string.audio_context_menu_stop},
			{18, R.string.audio_context_menu_reset_position}};
	private static final int[][] CACHE_ACTIONS = {
			{11, R.string.audio_context_menu_download_and_play},
			{12, R.string.audio_context_menu_download},
			{13, R.string.audio_context_menu_cancel_download},
			{19, R.string.audio_context_menu_delete_cached_file}};

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			contextMenuListener.onCreateItemContextMenu(menu, position);
			AudioItem item = getItem(position);
			// The list pages only play a tapped track and show its info.
			if (item == null || contextMenuListener instanceof TrackListActivity) {
				return;
			}
			for (int[] action : TRACK_ACTIONS) {
				// Pause and stop act on the current track only.
				if (action[0] == 14 || action[0] == 18 || playlist.isCurrentIndex(position)) {
					menu.add(action[0], position, Menu.NONE, action[1]);
				}
			}
			if (item.isDownloadable() && !item.type.isLiveStream()) {
				for (int[] action : CACHE_ACTIONS) {
					menu.add(action[0], position, Menu.NONE, action[1]);
				}
			}
		}
	}
}
