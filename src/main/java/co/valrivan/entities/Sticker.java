/*
 * Holds one sticker as the API's JSON gives it and carries it between screens as a Parcelable. The
 * private Parcel constructor must read the fields in exactly the order writeToParcel writes them,
 * so a new field goes in at the same place in both. Equality and the hash look at the id alone.
 */
package co.valrivan.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sticker or, with reply_to set, a reply, as the API sends it. Two stickers are equal when their
 * ids are, which the adapter's duplicate checks rely on.
 */
public class Sticker implements Parcelable {
  public int id;
  /**
   * Boxed so that a top-level sticker can have none; writeValue and readValue carry the null
   * through a parcel.
   */
  public Integer reply_to;
  /**
   * Starts non-null so the Parcel constructor can fill its fields directly.
   */
  public StickerObject object = new StickerObject();
  public String avatar_url;
  public int user_id;
  public String username;
  public String user_name;
  public String created_at;
  /** Metres from the point the stickers were asked for. */
  public Double distance;
  public double lat;
  public double lng;
  public String url;

  /** What the sticker says and where it was posted. */
  public static class StickerObject {
    public String msg;
    public String photo;
    public String city;
    public String address;
    public String country;
  }

  public Sticker() {
  }

  private Sticker(Parcel in) {
    id = in.readInt();
    // A null class loader is enough for boxed Integer and Double values.
    reply_to = (Integer) in.readValue(null);
    object.msg = in.readString();
    object.photo = in.readString();
    object.city = in.readString();
    object.address = in.readString();
    object.country = in.readString();
    avatar_url = in.readString();
    user_id = in.readInt();
    username = in.readString();
    user_name = in.readString();
    created_at = in.readString();
    distance = (Double) in.readValue(null);
    lat = in.readDouble();
    lng = in.readDouble();
    // The last read matches the last write; one field out of order would shift every field after
    // it.
    url = in.readString();
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeValue(reply_to);
    dest.writeString(object.msg);
    dest.writeString(object.photo);
    dest.writeString(object.city);
    dest.writeString(object.address);
    dest.writeString(object.country);
    dest.writeString(avatar_url);
    dest.writeInt(user_id);
    dest.writeString(username);
    dest.writeString(user_name);
    dest.writeString(created_at);
    dest.writeValue(distance);
    dest.writeDouble(lat);
    dest.writeDouble(lng);
    dest.writeString(url);
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public boolean equals(Object other) {
    // Every other field is ignored, so a newer copy of a sticker counts as the same item.
    return other instanceof Sticker && ((Sticker) other).id == id;
  }

  @Override public int hashCode() {
    // The id serves as its own hash, which keeps equal stickers in the same hash bucket.
    return id;
  }

  /**
   * Android looks this field up by name when unparcelling, as with getParcelableExtra on the
   * detail screen.
   */
  public static final Creator<Sticker> CREATOR = new Creator<Sticker>() {
    @Override public Sticker createFromParcel(Parcel in) {
      return new Sticker(in);
    }

    @Override public Sticker[] newArray(int size) {
      return new Sticker[size];
    }
  };
}
