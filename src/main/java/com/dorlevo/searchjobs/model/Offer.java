/*
 * A single job offer holds its text fields, posting time, expired and visited flags and a day
 * count, and is carried between Android components as a Parcelable. The posting time is kept as
 * epoch milliseconds and converted in its accessors. readFromParcel and writeToParcel must list
 * the fields in the same order and with matching types, or every value after a mismatch is read
 * from the wrong bytes.
 */
package com.dorlevo.searchjobs.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Offer implements Parcelable {
	String offTitle;
	String idHash;
    String offDescr;
	String offCompany;
	String offJobType;
	/**
	 * Epoch milliseconds; 0 also results when a null date is set.
	 */
	long offDate;
	String offLocation;
	String offSalary;
	String offUrl;
	boolean expired;
	int diffDays;
	String offSite;
	String jijUrl;
    boolean visited;
	
	public String getOffTitle() {
		return offTitle;
	}
	public void setOffTitle(String offTitle) {
		this.offTitle = offTitle;
	}
	public String getIdHash() {
		return idHash;
	}
	public void setIdHash(String idHash) {
		this.idHash = idHash;
	}
	public String getOffDescr() {
		return offDescr;
	}
	public void setOffDescr(String offDescr) {
		this.offDescr = offDescr;
	}
	public String getOffCompany() {
		return offCompany;
	}
	public void setOffCompany(String offCompany) {
		this.offCompany = offCompany;
	}
	public String getOffJobType() {
		return offJobType;
	}
	public void setOffJobType(String offJobType) {
		this.offJobType = offJobType;
	}
	/**
	 * Returns a new Date each call; after setOffDate(null) this gives the epoch, not null.
	 */
	public Date getOffDate() {
		return new Date(offDate);
	}
	public void setOffDate(Date offDate) {
		if (offDate == null) this.offDate = 0;
		else this.offDate = offDate.getTime();
	}
	public String getOffLocation() {
		return offLocation;
	}
	public void setOffLocation(String offLocation) {
		this.offLocation = offLocation;
	}
	public String getOffSalary() {
		return offSalary;
	}
	public void setOffSalary(String offSalary) {
		this.offSalary = offSalary;
	}
	public String getOffUrl() {
		return offUrl;
	}
	public void setOffUrl(String offUrl) {
		this.offUrl = offUrl;
	}
	public String getOffSite() {
		return offSite;
	}
	public void setOffSite(String offSite) {
		this.offSite = offSite;
	}
	public boolean isExpired() {
		return expired;
	}
	public void setExpired(boolean expired) {
		this.expired = expired;
	}
	public int getDiffDays() {
		return diffDays;
	}
	public void setDiffDays(int diffDays) {
		this.diffDays = diffDays;
	}
	public String getJijUrl() {
		return jijUrl;
	}
	public void setJijUrl(String jijUrl) {
		this.jijUrl = jijUrl;
	}
	public boolean isVisited() {
		return visited;
	}
	public void setVisited(boolean visited) {
		this.visited = visited;
	}
	
	public Offer() {
		
	}
	
	public Offer(Parcel in) {
		readFromParcel(in);
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * Order and types mirror writeToParcel: eleven strings, one long, one int and two flag bytes,
	 * so a new field must be added at the same position in both methods.
	 */
	private void readFromParcel(Parcel in) {
		offTitle = in.readString();
		idHash = in.readString();
		offDescr = in.readString();
		offCompany = in.readString();
		offJobType = in.readString();
		offDate = in.readLong();
		offLocation = in.readString();
		offSalary = in.readString();
		offUrl = in.readString();
		offSite = in.readString();
		// Flags travel as single bytes, and any nonzero byte reads back as true.
		expired = in.readByte() != 0;
		diffDays = in.readInt();
		jijUrl = in.readString();
        visited = in.readByte() != 0;
	}
	
	/**
	 * String fields may be null, because Parcel writes and reads a null string back as null.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(offTitle);
		dest.writeString(idHash);
		dest.writeString(offDescr);
		dest.writeString(offCompany);
		dest.writeString(offJobType);
		dest.writeLong(offDate);
		dest.writeString(offLocation);
		dest.writeString(offSalary);
		dest.writeString(offUrl);
		dest.writeString(offSite);
		dest.writeByte((byte) (expired ? 1:0));
		dest.writeInt(diffDays);
		dest.writeString(jijUrl);
		dest.writeByte((byte) (visited? 1: 0));
	}

	/**
	 * Android looks up this static field by name to recreate offers, and to allocate arrays of
	 * them, from a Parcel.
	 */
	public static final Parcelable.Creator<Offer> CREATOR
			= new Parcelable.Creator<Offer>() {
		public Offer createFromParcel(Parcel in) {
			return new Offer(in);
		}

		public Offer[] newArray(int size) {
			return new Offer[size];
		}
	};
}
