/*
 * A search facet is a named group of FacetItem entries of one FACET_TYPE with a single-choice
 * flag, carried between Android components as a Parcelable. The nested enum parcels itself by
 * ordinal, while Facet writes its type by name. readFromParcel must read fields in exactly the
 * order writeToParcel writes them. getFacetTypeName maps the type to a fixed key string.
 */
package com.dorlevo.searchjobs.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Facet implements Parcelable {
	/**
	 * Parcels itself as its ordinal, so reordering or inserting constants changes which constant a
	 * stored number reads back as.
	 */
	public enum FACET_TYPE implements Parcelable {
		COMPANY, 
		TITLE, 
		JOBTYPE, 
		CATEGORY, 
		LOCATION,
		SALARY,
		DATE;
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
		        out.writeInt(ordinal());
		}
		
		public static final Parcelable.Creator<FACET_TYPE> CREATOR = new Parcelable.Creator<FACET_TYPE>() {
		        public FACET_TYPE createFromParcel(Parcel in) {
		            // An ordinal outside the constants' range throws
		            // ArrayIndexOutOfBoundsException.
		            return FACET_TYPE.values()[in.readInt()];
		        }

		        public FACET_TYPE[] newArray(int size) {
		            return new FACET_TYPE[size];
		        }
		    };
	}
	
	String facetName;
	FACET_TYPE facetType;
	ArrayList<FacetItem> facetItems;
	boolean singleChoice;
	
	public Facet() {
		
	}
	
	public String getFacetName() {
		return facetName;
	}
	public void setFacetName(String facetName) {
		this.facetName = facetName;
	}
	public FACET_TYPE getFacetType() {
		return facetType;
	}
	public void setFacetType(FACET_TYPE facetType) {
		this.facetType = facetType;
	}
	public ArrayList<FacetItem> getFacetItems() {
		return facetItems;
	}
	public void setFacetItems(ArrayList<FacetItem> facetItems) {
		this.facetItems = facetItems;
	}
	public boolean isSingleChoice() {
		return singleChoice;
	}
	public void setSingleChoice(boolean singleChoice) {
		this.singleChoice = singleChoice;
	}
	
	/**
	 * A null type gives the empty string; each constant maps to its own "k…Facet" key, for example
	 * LOCATION gives "kLocationFacet".
	 */
	public String getFacetTypeName() {
		String facetTypeName = "";
		if (facetType == null) {
			facetTypeName = "";
		}
		else {
			switch (facetType) {
			case COMPANY: 
				facetTypeName = "kCompanyFacet";
				break;
			case TITLE: 
				facetTypeName = "kTitleFacet";
				break;
			case JOBTYPE: 
				facetTypeName = "kJobTypeFacet";
				break;
			case CATEGORY: 
				facetTypeName = "kCategoryFacet";
				break;
			case LOCATION: 
				facetTypeName = "kLocationFacet";
				break;
			case SALARY: 
				facetTypeName = "kSalaryFacet";
				break;
			case DATE: 
				facetTypeName = "kDateFacet";
				break;
			default: 
				break;
			}
		}
		return facetTypeName;
	}
	
	public static Parcelable.Creator<Facet> getCreator() {
		return CREATOR;
	}
	
	public Facet(Parcel in) {
		readFromParcel(in);
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads name, type name, item list and flag byte in the same order writeToParcel writes them;
	 * valueOf throws on an unknown name.
	 */
	private void readFromParcel(Parcel in) {
		facetName = in.readString();
		facetType = FACET_TYPE.valueOf(in.readString());
		facetItems = new ArrayList<FacetItem>();
		// The class loader is passed so readList can resolve the classes of the parcelled list
		// elements.
		in.readList(facetItems, getClass().getClassLoader());
		singleChoice = in.readByte() != 0;
	}
	
	/**
	 * facetType must be non-null here, because name() is called on it.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(facetName);
		dest.writeString(facetType.name());
		dest.writeList(facetItems);
		// The boolean goes out as one byte, 1 or 0, and readFromParcel treats any nonzero byte as
		// true.
		dest.writeByte((byte) (singleChoice ? 1: 0));
	}

	public static final Parcelable.Creator<Facet> CREATOR
			= new Parcelable.Creator<Facet>() {
		public Facet createFromParcel(Parcel in) {
			return new Facet(in);
		}

		public Facet[] newArray(int size) {
			return new Facet[size];
		}
	};
}
