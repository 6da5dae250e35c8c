/*
 * Turns an offers XML document into a list of Offer objects using the Android SAX helpers. parse
 * registers listeners on the path response/offers/offer and on its children; each text listener
 * writes into one shared mutable Offer. It then parses the stored string. At the end of each offer
 * element, the collected offer types move into a fresh list and a copy of the shared Offer is
 * appended, so the result holds separate snapshots.
 */
package com.welberex.sponsorpay;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class SaxOffersParser
{
	private String mData;
	public SaxOffersParser( String data )
	{
		mData = data;
	}
	
	public List<Offer> parse()
	{
    	// One instance is reused for every offer, so a field missing from a later offer keeps the
    	// value from the offer before it.
    	final Offer currentOffer = new Offer();
    	RootElement root = new RootElement("response");
    	final List<Offer> offers = new ArrayList<Offer>();
    	// Gathers the offer_type texts of the current offer and is emptied at each offer end.
    	final List<String> offerTypes = new ArrayList<String>();
		Element offerElement = root.getChild("offers").getChild("offer");
		Element offerTypesElement = offerElement.getChild("offer_types");
		// The amount child of time_to_payout fills the time-to-payout field, while the direct
		// payout child fills the payout field.
		Element payoutElement = offerElement.getChild("time_to_payout");
		Element thumbnailElement = offerElement.getChild("thumbnail");
    	offerElement.setEndElementListener(new EndElementListener(){
            public void end() {
            	// The types are copied into a new list before clearing, because copy() puts the
            	// same list reference into the snapshot.
            	List<String> addedOfferTypes = new ArrayList<String>();
            	addedOfferTypes.addAll( offerTypes );
            	offerTypes.clear();
            	currentOffer.setOfferTypes( addedOfferTypes );
            	offers.add( currentOffer.copy() );
            }
        });

    	offerElement.getChild("title").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                currentOffer.setTitle(body);
            }
        });

    	offerElement.getChild("teaser").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                currentOffer.setTeaser(body);
            }
        });

    	offerElement.getChild("required_actions").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                currentOffer.setRequiredActions(body);
            }
        });

        offerElement.getChild("link").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                currentOffer.setLink(body);
            }
        });

        offerElement.getChild("payout").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                currentOffer.setPayout(body);
            }
        });

        offerTypesElement.getChild("offer_type")
        				 .setEndTextElementListener(new EndTextElementListener(){
							public void end(String body) {
								offerTypes.add(body);
							}
        });

        payoutElement.getChild("amount")
        			 .setEndTextElementListener(new EndTextElementListener(){
							public void end(String body) {
								currentOffer.setTimeToPayout(body);
							}
        });

        thumbnailElement.getChild("lowres").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            	currentOffer.setThumbnailLo(body);
            }
        });

        thumbnailElement.getChild("hires").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            	currentOffer.setThumbnailHi(body);
            }
        });        
        
        // The string is encoded as UTF-8 and parsed as UTF-8. Any parse or encoding failure is
        // rethrown unchecked, so callers never get a partial list.
        try {
            Xml.parse(
            			new ByteArrayInputStream(mData.getBytes("UTF-8")),
            			Xml.Encoding.UTF_8,
            			root.getContentHandler()
            		);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }       
		// Empty when the document has no offer elements under response/offers.
		return offers;
	}

}
