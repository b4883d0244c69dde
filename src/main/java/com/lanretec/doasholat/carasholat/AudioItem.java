package com.lanretec.doasholat.carasholat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled file, a remote file, a live stream, or (before expansion) an
 * .m3u playlist of further tracks.
 */
public class AudioItem implements Parcelable
{
    /** The track types, as the *_track_types arrays name them. */
    public enum Type {
        ASSET("asset"), URL("url"), LIVE("live"), PLAYLIST("playlist");

        public final String typeName;

        Type(String typeName) {
            this.typeName = typeName;
        }

        public static Type fromName(String typeName) {
            for (Type type : values()) {
                if (type.typeName.equals(typeName)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + typeName);
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }

        // the types whose url points at a server
        boolean isRemote() {
            return this == URL || this == LIVE;
        }
    }

    private static final AudioItem NONE = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String url;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type;

    public AudioItem(String title, String url, String description, Type type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }

    // the shared item that stands for no track
    public static AudioItem none() {
        return NONE;
    }

    public boolean isCacheable() {
        return type.isRemote();
    }

    public boolean isUrlShareable() {
        return type.isRemote();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    // the same track: the same file or stream of the same type
    public boolean isSame(AudioItem other) {
        return (other != null) && (type == other.type) && url.equals(other.url);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return (first == second) || ((first != null) && first.isSame(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeStringArray(new String[] {title, url, description, artist, album, year, type.typeName});
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            String[] fields = parcel.createStringArray();
            AudioItem item = new AudioItem(fields[0], fields[1], fields[2], Type.fromName(fields[6]));
            item.artist = fields[3];
            item.album = fields[4];
            item.year = fields[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
