// Stand-in for the offerwall SDK's offer source (an ad service, not rebuilt here): it hands out
// one plain placeholder offer, so that the special offer window can be shown.
package com.seventeenbullets.offerwall;

public class OfferWall {
    public static OfferObj getOffer() {
        OfferObj offer = new OfferObj();
        offer.windowTitle = "Special offer";
        offer.name = "Sample game";
        offer.terms = "Install and open the game to get the reward.";
        offer.cost = "Free";
        offer.amount = 10;
        offer.buttonText = "Download";
        offer.appURL = "market://details?id=com.example.game";
        offer.iconURL = "http://offer.publisher.example/icon.png";
        return offer;
    }
}
