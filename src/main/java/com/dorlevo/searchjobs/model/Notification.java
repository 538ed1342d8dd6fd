package com.dorlevo.searchjobs.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved search alert. The dates are the job board's date strings: date is the one the new
 * offers are counted from, actionDate the one last synchronised. numOffers is the badge count.
 */
public class Notification implements Parcelable {
	long id;
	String what;
	String where;
	String cou;
	String date;
	String actionDate;
	int numOffers;

	public Notification() {
	}

	/**
	 * A new alert; its action date starts as its date.
	 */
	public Notification(String what, String where, String cou, String date) {
		this.what = what;
		this.where = where;
		this.cou = cou;
		this.date = date;
		this.actionDate = date;
	}

	/**
	 * Identifies the alert's search, the same for a stored alert and the job board's answer.
	 */
	public String getNotificationKey() {
		return what + "|" + where + "|" + cou;
	}

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getWhat() {
		return what;
	}
	public void setWhat(String what) {
		this.what = what;
	}
	public String getWhere() {
		return where;
	}
	public void setWhere(String where) {
		this.where = where;
	}
	public String getCou() {
		return cou;
	}
	public void setCou(String cou) {
		this.cou = cou;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getActionDate() {
		return actionDate;
	}
	public void setActionDate(String actionDate) {
		this.actionDate = actionDate;
	}
	public int getNumOffers() {
		return numOffers;
	}
	public void setNumOffers(int numOffers) {
		this.numOffers = numOffers;
	}

	public Notification(Parcel in) {
		id = in.readLong();
		what = in.readString();
		where = in.readString();
		cou = in.readString();
		date = in.readString();
		actionDate = in.readString();
		numOffers = in.readInt();
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Same field order as the Parcel constructor.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(what);
		dest.writeString(where);
		dest.writeString(cou);
		dest.writeString(date);
		dest.writeString(actionDate);
		dest.writeInt(numOffers);
	}

	public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
		public Notification createFromParcel(Parcel in) {
			return new Notification(in);
		}

		public Notification[] newArray(int size) {
			return new Notification[size];
		}
	};
}
