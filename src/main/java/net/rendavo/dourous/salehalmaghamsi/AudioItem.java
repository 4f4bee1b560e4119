/*
 * Parcelable record of one playlist track: public fields filled in by its readers, plus a
 * TrackType that decides how the track is handled. Assets are local, AUDIO and LIVE tracks over
 * http(s) count as remote, and only remote AUDIO can be downloaded. Two items are the same track
 * when their uri values match.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is the track's address and the key of the download cache;
 * duration is in seconds.
 */
public class AudioItem implements Parcelable {
    /** What a track is, from the codes of the PodcastNNNNN_track_types arrays (Playlist.TYPE_*). */
    public enum TrackType {
        FEED, AUDIO, LIVE, ASSET;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Any code that isn't FEED, LIVE or ASSET, null included, counts as plain AUDIO.
         */
        static TrackType fromCode(String code) {
            if (Playlist.TYPE_FEED.equals(code)) {
                return FEED;
            } else if (Playlist.TYPE_LIVE.equals(code)) {
                return LIVE;
            } else if (Playlist.TYPE_ASSET.equals(code)) {
                return ASSET;
            }
            return AUDIO;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String date;
    public String artist;
    public String album;
    public String location;
    public String subtitle;
    public int duration;
    /**
     * Defaults to AUDIO, so an item built with the no-argument constructor is a plain track.
     */
    public TrackType type = TrackType.AUDIO;

    public AudioItem() {
    }

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item with no uri, which matches no track. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isSameAs(AudioItem other) {
        // Items without a uri never match, not even themselves; other fields are ignored, so two
        // items with the same uri and different titles are the same track.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null first item matches nothing.
        return a != null && a.isSameAs(b);
    }

    /** Fetched over the network: a plain audio URL or a live stream. */
    public boolean isRemote() {
        return (type == TrackType.AUDIO || type == TrackType.LIVE) && uri != null
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Shipped with the app, in its assets. */
    public boolean isLocalFile() {
        return type == TrackType.ASSET;
    }

    public boolean isLiveStream() {
        return type == TrackType.LIVE;
    }

    /** A remote file that can be cached; a live stream has no end and can't. */
    public boolean isDownloadable() {
        // Same as isRemote for AUDIO tracks; LIVE, FEED and ASSET are never downloadable.
        return type == TrackType.AUDIO && isRemote();
    }

    public boolean isUnavailable() {
        return uri == null || uri.length() == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(date);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(location);
        out.writeString(subtitle);
        out.writeInt(duration);
        // The type is written by name; createFromParcel must read the fields in this same order,
        // so a new field goes at the same place in both.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.date = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.location = in.readString();
            item.subtitle = in.readString();
            item.duration = in.readInt();
            // valueOf needs the exact name written by writeToParcel; an unknown name throws
            // IllegalArgumentException.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
