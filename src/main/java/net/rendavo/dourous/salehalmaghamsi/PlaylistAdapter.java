/*
 * Feeds a RecyclerView from a Playlist. Each row shows an item's title, its date formatted for the
 * device locale, and a download-state label looked up by the item's uri in a PlaylistHolder. The
 * playlist and the holder may each be null and may be swapped later, and every swap redraws all
 * rows. Row taps and context-menu requests go to the two listeners with the row's adapter
 * position, so the screen decides what they do.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a series' track list: title, date and download state. A tap and a row's context
 * menu go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface CacheListener {
        void buildContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final CacheListener contextMenuListener;
    /**
     * Layout inflated for every row; it must contain row_title, row_date and row_cache_state,
     * because RowHolder looks those ids up.
     */
    private final int rowLayout;
    private Playlist playlist;
    private PlaylistHolder cacheService;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, CacheListener contextMenuListener,
            Playlist playlist, PlaylistHolder cacheService, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheService = cacheService;
        this.rowLayout = rowLayout;
    }

    public AudioItem getItem(int position) {
        // Returns null when no playlist is set; otherwise the position goes to the playlist
        // unchecked.
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since both the row count and the contents may change.
        notifyDataSetChanged();
    }

    /** Where the rows read the download state; null shows none. */
    public void setCacheService(PlaylistHolder cacheService) {
        this.cacheService = cacheService;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Zero rows without a playlist, so onBindViewHolder is never reached while getItem would
        // return null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // A null result from DateParser leaves the date text empty instead of formatting.
        Date date = DateParser.parse(item.date);
        holder.date.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : "");
        // With no holder set the state text is blank; otherwise the status for the item's uri
        // supplies its own label.
        holder.cacheState.setText(cacheService != null ? cacheService.getStatus(item.uri).getLabel(context) : "");
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView cacheState;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            date = (TextView) row.findViewById(R.id.row_date);
            cacheState = (TextView) row.findViewById(R.id.row_cache_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed or before layout after a data change; the value is passed on as is.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.buildContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
