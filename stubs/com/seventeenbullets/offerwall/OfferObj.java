// Stand-in for the offerwall SDK's OfferObj (the offerwall SDK is not available here): one offer
// as the special offer window shows it.
package com.seventeenbullets.offerwall;

public class OfferObj {
    public String iconURL;
    public String windowTitle;
    public String terms;
    public String name;
    public String cost;
    public int amount;
    public String buttonText;
    public String appURL;
}
