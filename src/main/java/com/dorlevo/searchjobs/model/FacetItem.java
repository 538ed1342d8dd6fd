/*
 * Carries one facet value between screens as a Parcelable. The Parcel constructor and
 * writeToParcel read and write the six fields in the same order, and Android rebuilds the object
 * through CREATOR.
 */
package com.dorlevo.searchjobs.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One value of a refine facet; urlParameter is what the search sends back when it is chosen.
 */
public class FacetItem implements Parcelable {
	String name;
	String shortName;
	String type;
	String count;
	boolean filtering;
	String urlParameter;

	/**
	 * Empty object for filling through the setters.
	 */
	public FacetItem() {
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setCount(String count) {
		this.count = count;
	}
	public void setFiltering(boolean filtering) {
		this.filtering = filtering;
	}
	public String getUrlParameter() {
		return urlParameter;
	}
	public void setUrlParameter(String urlParameter) {
		this.urlParameter = urlParameter;
	}

	public FacetItem(Parcel in) {
		name = in.readString();
		shortName = in.readString();
		type = in.readString();
		count = in.readString();
		// Any non-zero byte reads as true; writeToParcel writes only 1 or 0.
		filtering = in.readByte() != 0;
		urlParameter = in.readString();
	}

	/**
	 * 0 because the contents hold no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Same field order as the Parcel constructor.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(shortName);
		dest.writeString(type);
		dest.writeString(count);
		dest.writeByte((byte) (filtering ? 1 : 0));
		dest.writeString(urlParameter);
	}

	/**
	 * Android finds this field by its name, CREATOR, to rebuild a FacetItem, so it must stay
	 * public, static and final.
	 */
	public static final Parcelable.Creator<FacetItem> CREATOR = new Parcelable.Creator<FacetItem>() {
		public FacetItem createFromParcel(Parcel in) {
			return new FacetItem(in);
		}

		public FacetItem[] newArray(int size) {
			return new FacetItem[size];
		}
	};
}
