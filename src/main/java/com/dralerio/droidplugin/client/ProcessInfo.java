/*
 * Holds a process's flags, package, process name, uid and a package whitelist, travels between
 * processes as a Parcelable, and answers access checks. A restricted process gets 99999 for
 * packages outside its whitelist and the real uid of this process otherwise. The Parcel
 * constructor must read the fields in the exact order that writeToParcel writes them.
 */
package com.dralerio.droidplugin.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.Set;

public class ProcessInfo implements Parcelable {


  private long flags;
  private String packageName;
  private String processName;
  private int uid;
  private Set<String> whitelist;

  public ProcessInfo(long flags, String packageName, Set whitelist, String processName, int uid) {
    this.flags = flags;
    this.packageName = packageName;
    this.processName = processName;
    this.uid = uid;
    // A null whitelist becomes an empty set, so checkAccess and writeToParcel can use it without a
    // null check.
    if (whitelist == null) {
      whitelist = new HashSet<>();
    }
    this.whitelist = whitelist;
  }

  protected ProcessInfo(Parcel in) {
    flags = in.readLong();
    packageName = in.readString();
    processName = in.readString();
    uid = in.readInt();
    whitelist = new HashSet<>();
    // The whitelist is written as a count followed by that many strings, so a count of 0 gives an
    // empty set.
    int size = in.readInt();
    for (int i = 0; i < size; i += 1) {
      whitelist.add(in.readString());
    }
  }

  /**
   * Returns DockerClient.uid, the real uid of this process, and not this object's uid field.
   */
  public int checkAccess(String packageName) {
    if (isRestricted() && !whitelist.contains(packageName)) {
      return 99999;
    }
    return DockerClient.uid;
  }

  public String getProcessName() {
    return processName;
  }

  public int getUid() {
    return uid;
  }

  /**
   * Null or empty arrays get the real uid; otherwise only the first package is checked.
   */
  public int checkAccess(String[] packages) {
    if (packages == null || packages.length == 0) {
      return DockerClient.uid;
    }
    return checkAccess(packages[0]);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(this.flags);
    dest.writeString(packageName);
    dest.writeString(processName);
    dest.writeInt(uid);
    int size = whitelist.size();
    dest.writeInt(size);
    if (size > 0) {
      for (String s : whitelist) {
        dest.writeString(s);
      }
    }
  }

  public static final Creator<ProcessInfo> CREATOR = new Creator<ProcessInfo>() {

    @Override
    public ProcessInfo createFromParcel(Parcel in) {
      return new ProcessInfo(in);
    }

    @Override
    public ProcessInfo[] newArray(int size) {
      return new ProcessInfo[size];
    }
  };

  // bit 2 of the flags turns on the whitelist check
  public boolean isRestricted() {
    // For example, flags 3 gives 3 & 2 = 2, which is restricted, while flags 5 gives 0, which is
    // not.
    return (flags & 2L) != 0L;
  }
}
