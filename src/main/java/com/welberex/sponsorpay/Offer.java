/*
 * Holds one offer from the offers XML as plain string fields plus a list of offer types. The
 * parser fills one instance through the setters and stores a copy() of it for each offer. Equality
 * goes by link alone. Ordering goes by title in reverse, so sorting a list of offers puts titles
 * in descending order.
 */
package com.welberex.sponsorpay;

import java.util.List;

public class Offer implements Comparable<Offer> {
	
	public String getLink() {
		return mLink;
	}
	public void setLink(String link) {
		this.mLink = link;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		this.mTitle = title;
	}
	public String getThumbnailHi() {
		return mThumbnailHi;
	}
	public void setThumbnailHi(String thumbnailHi) {
		this.mThumbnailHi = thumbnailHi;
	}
	public String getThumbnailLo() {
		return mThumbnailLo;
	}
	public void setThumbnailLo(String thumbnailLo) {
		this.mThumbnailLo = thumbnailLo;
	}
	public String getTimeToPayout() {
		return mTimeToPayout;
	}
	public void setTimeToPayout(String timeToPayout) {
		this.mTimeToPayout = timeToPayout;
	}
	public String getPayout() {
		return mPayout;
	}
	public void setPayout(String payout) {
		this.mPayout = payout;
	}
	public List<String> getOfferTypes() {
		return mOfferTypes;
	}
	public void setOfferTypes(List<String> offerTypes) {
		this.mOfferTypes = offerTypes;
	}
	public String getTeaser() {
		return mTeaser;
	}
	public void setTeaser(String teaser) {
		this.mTeaser = teaser;
	}

	public String getRequiredActions() {
		return mRequiredActions;
	}
	public void setRequiredActions(String requiredActions) {
		this.mRequiredActions = requiredActions;
	}

	
	/**
	 * Two offers are equal when both links are null or the links are equal strings; every other
	 * field is ignored.
	 */
	@Override
	public boolean equals(Object o) {
		return (mLink == null ? ((Offer)o).mLink == null : mLink.equals(((Offer)o).mLink));
	}
	/**
	 * A constant hash means offers that are equal by link always hash alike, whatever their links.
	 */
	@Override
	public int hashCode() {
		return 0;
	}

	@Override
    public String toString() {
		return "";
	}
	/**
	 * A null argument sorts before this offer (result 1). Otherwise titles compare in reverse: if
	 * this title is "B" and the other is "A", the result is "A".compareTo("B"), which is negative,
	 * so "B" sorts first.
	 */
	@Override
	public int compareTo(Offer another) {
		if(another==null) {
			return 1;
		} else {
			// Descending order by title
			return another.mTitle.compareTo(this.mTitle);
		}
	}	
	
	/**
	 * Builds a new Offer with fresh string instances of each text field. The offer-types list is
	 * shared by reference, so the parser hands each offer its own list before copying.
	 */
	public Offer copy() {
		Offer offer = new Offer();
		
		offer.mLink = new String(this.mLink);
		offer.mOfferTypes = this.mOfferTypes;
		offer.mPayout = new String(this.mPayout);
		offer.mRequiredActions = new String(this.mRequiredActions);
		offer.mTeaser = new String(this.mTeaser);
		offer.mThumbnailHi = new String(this.mThumbnailHi);
		offer.mThumbnailLo = new String(this.mThumbnailLo);
		offer.mTimeToPayout = new String(this.mTimeToPayout);
		offer.mTitle = new String(this.mTitle);
		
		return offer;
	}	
	
	private String mLink;
	private String mTitle;
	private String mThumbnailLo;
	private String mThumbnailHi;
	private String mTimeToPayout;
    private String mPayout;
    private List<String> mOfferTypes;
    private String mTeaser;
    private String mRequiredActions;

}
