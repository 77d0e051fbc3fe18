/*
 * Binds the entries of a Playlist to RecyclerView rows inflated from a layout resource chosen by
 * the caller, drawing the title in bold and marking the row activated at the position the playlist
 * reports as current. Each ViewHolder forwards its row's click and context-menu creation to the
 * two listeners given at construction, passing the row's adapter position. The playlist may be
 * null, and then the list is empty; setPlaylist swaps it and redraws all rows.
 */
package com.dalteno.ringtoneislamicmp3offline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title (bold for the current track) and description; a click plays,
 * a long press opens the screen's context menu for the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutRes;
	/**
	 * Not final so setPlaylist can replace it; every lookup below checks it for null first.
	 */
	private Playlist playlist;

	public PlaylistAdapter(final Context context, final ItemClickListener clickListener,
			final ContextMenuListener menuListener, final Playlist playlist, final int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Returns null when no playlist is set instead of asking the playlist.
	 */
	public AudioItem getItem(final int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		final AudioItem item = getItem(position);
		final boolean current = playlist != null && playlist.isCurrent(position);
		String title = item != null ? item.title : null;
		// An item with a null or empty title shows its uri instead, e.g. title "" and uri
		// "tones/adhan.mp3" shows "tones/adhan.mp3"; with no item the text is set to null.
		if ((title == null || title.length() == 0) && item != null) {
			title = item.uri;
		}
		holder.title.setText(title);
		// The typeface is set in both cases so a recycled holder does not keep bold from an
		// earlier position.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		final String description = item != null ? item.description : null;
		// GONE removes the line's space, so rows without a description are shorter; the VISIBLE
		// branch undoes this for recycled rows.
		if (description == null || description.length() == 0) {
			holder.description.setVisibility(View.GONE);
		} else {
			holder.description.setText(description);
			holder.description.setVisibility(View.VISIBLE);
		}
		// Uses the same current check as the bold title, and clears the activated state again for
		// every other position.
		holder.itemView.setActivated(current);
	}

	/**
	 * Inner, not static, so it can reach the adapter's listeners; it registers itself on the row
	 * view for both click and context-menu events.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		ViewHolder(final View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(final View v) {
			// The position is read at click time, not at bind time, so the index follows rows that
			// moved after binding.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
