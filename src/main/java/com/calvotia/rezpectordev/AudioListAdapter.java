/*
 * Binds a Playlist to RecyclerView rows and asks the cache service for each track's status at bind
 * time. The cache receiver is registered only while the RecyclerView is attached to a window. The
 * receiving flag keeps registration and removal paired. Taps and long presses report the holder's
 * current adapter position to the screen's listeners. addCacheEntries is a static helper that
 * fills a track's context menu from its CacheItem and the player state.
 */
package com.calvotia.rezpectordev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist, one per track, from the row layout the screen gives
 * (views row_title, row_state and row_cache_status). A row shows the track's title, the player
 * state on the current track, and the track's status as the screen's bound download cache holds
 * it, drawn again on the cache's STATUS_CHANGE broadcasts while the list is on screen. A tap calls
 * onTrackClick, a long press opens the track's context menu through onCreateTrackContextMenu; both
 * get the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder>
{
    public interface TrackClickListener
    {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up a row's three views once, when the row is created.
     */
    static class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView state;
        final TextView cacheStatus;

        RowHolder(View row)
        {
            super(row);
            // The row layout must contain row_title, row_state and row_cache_status. A missing
            // view leaves its field null, and binding then fails.
            title = (TextView) row.findViewById(R.id.row_title);
            state = (TextView) row.findViewById(R.id.row_state);
            cacheStatus = (TextView) row.findViewById(R.id.row_cache_status);
        }
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, and a null playlist shows no rows.
     */
    private Playlist playlist;
    /**
     * May be null, in which case every row shows no cache status.
     */
    private AudioCacheService cacheService;
    /**
     * Tracks whether cacheReceiver is registered, so it is never registered twice or unregistered
     * while it is not registered; unregistering it then would throw IllegalArgumentException.
     */
    private boolean receiving;

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every status change redraws all rows, whichever uri changed.
            notifyDataSetChanged();
        }
    };

    /** Hears the cache while the list is attached to its window. */
    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener()
    {
        @Override
        public void onViewAttachedToWindow(View view)
        {
            startReceiving();
        }

        @Override
        public void onViewDetachedFromWindow(View view)
        {
            stopReceiving();
        }
    };

    /**
     * @param playlist the tracks to show; null shows no rows.
     * @param cacheService the screen's bound cache; null shows no cache status.
     */
    public AudioListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                            Playlist playlist, int rowLayout, AudioCacheService cacheService)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        // No receiver is registered yet. Registration waits until the adapter is attached to a
        // RecyclerView that is on a window.
        this.cacheService = cacheService;
    }

    /** Shows the cache statuses that the screen's newly bound cache holds. */
    public void setCacheService(AudioCacheService cacheService)
    {
        this.cacheService = cacheService;
        notifyDataSetChanged();
    }

    /** Shows another playlist, or the same one again after it changed. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return the track at the position, or null when there is none.
     */
    public AudioItem getItem(int position)
    {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        // With a null playlist the count is 0, so onBindViewHolder is never called and does not
        // dereference playlist.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The position is read at click time rather than captured here, so a recycled
                // holder reports its current row. During layout changes it can be
                // RecyclerView.NO_POSITION, -1, and that value is passed on unchanged.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
            {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // A null or empty title falls back to the uri.
        holder.title.setText((item.title != null) && (item.title.length() > 0) ? item.title : item.uri);
        // Only the current track's row shows the player state, and every other row is cleared.
        holder.state.setText(current ? playlist.playerState.name() : "");
        CacheItem.CacheStatus status = (cacheService != null) ? cacheService.getStatus(item.uri) : CacheItem.CacheStatus.NONE;
        // NONE shows as empty text, and any other status shows its enum name.
        holder.cacheStatus.setText((status == CacheItem.CacheStatus.NONE) ? "" : status.name());
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        // The listener fires only on later attach or detach changes, so a RecyclerView that is
        // already on a window has to start receiving here.
        recyclerView.addOnAttachStateChangeListener(windowListener);
        if (ViewCompat.isAttachedToWindow(recyclerView))
        {
            startReceiving();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        recyclerView.removeOnAttachStateChangeListener(windowListener);
        // Receiving stops when the adapter leaves the RecyclerView, even while the view is still
        // on screen.
        stopReceiving();
    }

    private void startReceiving()
    {
        if (!receiving)
        {
            receiving = true;
            IntentFilter filter = new IntentFilter("com.calvotia.rezpectordev.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // On API 33 and above, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of
            // this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                context.registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                context.registerReceiver(cacheReceiver, filter);
            }
        }
    }

    private void stopReceiving()
    {
        if (receiving)
        {
            receiving = false;
            context.unregisterReceiver(cacheReceiver);
        }
    }

    /**
     * Adds a track's download and cache entries to its context menu, in the groups 11 to 19 that
     * the screens' onContextItemSelected handles, as the track's cache status and the player allow
     * them: delete, cancel or download for a downloadable track that is not live; pause, resume or
     * play; stop for the current track; restart for the current track or one with progress kept.
     */
    static void addCacheEntries(ContextMenu menu, int position, AudioItem item, CacheItem cacheItem,
                                boolean current, boolean currentPlaying)
    {
        // Delete is offered when the file is downloaded, cancel while the download is queued or
        // running, and otherwise download-and-play plus download. Each entry uses the row's
        // position as its item id, so the handler reads the position with getItemId.
        if (item.isDownloadable() && !item.type.isLiveStream())
        {
            if (cacheItem.downloaded)
            {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            else if (cacheItem.status == CacheItem.CacheStatus.QUEUED
                    || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING)
            {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // Example: a current, playing, downloaded track with progress 30 gets delete (19), pause
        // (16), stop (17) and restart (18), in that order.
        if (currentPlaying)
        {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        else if (cacheItem.progress > 0)
        {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        }
        else
        {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (current)
        {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // A track that is not current but has saved progress still gets restart, next to resume.
        if (current || cacheItem.progress > 0)
        {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
    }
}
