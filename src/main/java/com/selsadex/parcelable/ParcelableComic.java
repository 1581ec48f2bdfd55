/*
 * Comic episode record that extends the ID-plus-hollow base. Full instances parcel series,
 * episode, title, thumbnail and picture URLs, and a published byte after the base fields. Hollow
 * ones parcel nothing more, and the Parcel constructor reads back only what isHollow() says was
 * written. Equality is by ID among comics.
 */
package com.selsadex.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableComic extends BaseParcelable {
public static final Creator<ParcelableComic> CREATOR = new Creator<ParcelableComic>() {
    @Override
    public ParcelableComic createFromParcel(Parcel in) {
        return new ParcelableComic(in);
    }

    @Override
    public ParcelableComic[] newArray(int size) {
        return new ParcelableComic[size];
    }
};

    private int series;
    private int episode;
    private String title;
    private String thumbnailUrl;
    private String picUrl;
    private boolean published;

    public ParcelableComic(String id, int series, int episode, String title, String thumbnailUrl, String picUrl, boolean published) {
        // Always builds a full comic, and the base rejects a null id.
        super(id, false);

        this.series = series;
        this.episode = episode;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.picUrl = picUrl;
        this.published = published;
    }


    public ParcelableComic(Parcel in) {
        super(in);

        // The hollow flag was just read by super(in). If it is true, no further bytes belong to
        // this comic, and reading on would consume the next object's data.
        if (!isHollow()) {
            this.series = in.readInt();
            this.episode = in.readInt();
            this.title = in.readString();
            this.thumbnailUrl = in.readString();
            this.picUrl = in.readString();
            this.published = in.readByte() == 1;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        if (!isHollow()) {
            dest.writeInt(this.series);
            dest.writeInt(this.episode);
            dest.writeString(this.title);
            dest.writeString(this.thumbnailUrl);
            dest.writeString(this.picUrl);
            // Stored as one byte, 1 for true, and read back as true only when it equals 1.
            dest.writeByte(this.published ? (byte)1 : (byte)0);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Only IDs decide equality, so two comics with ID "c7" but different titles are equal.
        // Objects of any other type are never equal.
        boolean result = false;
        if (this == o)
            result = true;
        else if (o instanceof ParcelableComic) {
            final ParcelableComic c = (ParcelableComic)o;
            result = c.getId().equals(this.getId());
        }

        return result;
    }

    public int getSeries() {
        return series;
    }

    public int getEpisode() {
        return episode;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public boolean isPublished() {
        return published;
    }
}
