/*
 * Server entry shown in the server list and passed between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, and that
 * order differs from the order in which the fields are declared.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;

public class ServerItem implements Parcelable {


  public static final Parcelable.Creator<ServerItem> CREATOR = new Parcelable.Creator<ServerItem>() {
    @Override
    public ServerItem createFromParcel(Parcel in) {
      return new ServerItem(in);
    }

    @Override
    public ServerItem[] newArray(int size) {
      return new ServerItem[size];
    }
  };

  /**
   * The list adapter shows the selected icon only for 1; vip is read the same way.
   */
  public int selected;
  public String name;
  public String address;
  public String server;
  public String description;
  public String location;
  public int port;
  public String countryCode;
  public int vip;
  public Priority priority;

  public int flags = 0;
  public int ping;

  public String key;

  public ServerItem() {

  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
    dest.writeString(address);
    dest.writeString(server);
    dest.writeString(description);
    dest.writeString(location);
    dest.writeInt(port);
    dest.writeString(countryCode);
    dest.writeInt(vip);
    dest.writeInt(selected);
    dest.writeInt(ping);
    // Priority is written as its ordinal, so it must be non-null at this point, and reordering
    // Priority changes what parceled values mean.
    dest.writeInt(priority.ordinal());
    dest.writeInt(this.flags);
    dest.writeString(key);

  }


  public ServerItem(Parcel in) {
    name = in.readString();
    address = in.readString();
    server = in.readString();
    description = in.readString();
    location = in.readString();
    port = in.readInt();
    countryCode = in.readString();
    vip = in.readInt();
    selected = in.readInt();
    ping = in.readInt();
    priority = Priority.values()[in.readInt()];
    flags = in.readInt();
    key = in.readString();
  }


  @Override
  public int describeContents() {
    return 0;
  }

  public enum Priority {
    Priovity_High,
    Priovity_Middle,
    Priovity_low,

  }

}
