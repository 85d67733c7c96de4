/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the playlist, and
 * onBindViewHolder fills the title, hides an empty description and marks the current index
 * activated. Row holders forward taps and long-press menus to the two listeners with the row's
 * adapter position. setPlaylist swaps the list and rebinds every row.
 */
package com.prileZa.BestNewRingtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list: one row per playlist item, from the screen's row layout
 * (R.id.row_title and R.id.row_description), the current track's row activated. A tap calls
 * onItemClick(position); a long press opens a context menu filled by onCreateItemContextMenu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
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
			if (clickListener != null) {
				// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is
				// changing, so the listener may receive -1.
				clickListener.onItemClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			if (contextMenuListener != null) {
				contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
			}
		}
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	/**
	 * Not final, since setPlaylist replaces it; null shows an empty list.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A full rebind, since the new list may differ in size, items and current index.
		notifyDataSetChanged();
	}

	/** The item at position, or null without one. */
	public AudioItem getItem(int position) {
		// Checked with isValidIndex, so a position outside the list gives null instead of reaching
		// getItem.
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// Either view may be missing from the row layout; a missing one is skipped.
		if (holder.title != null) {
			holder.title.setText(item != null ? item.title : "");
		}
		if (holder.description != null) {
			String text = item != null ? item.description : "";
			holder.description.setText(text);
			// GONE rather than INVISIBLE, so an empty description takes no space.
			holder.description.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
		}
		// Set on every bind because holders are reused; otherwise a recycled row could keep
		// another row's activated state.
		holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
	}
}
