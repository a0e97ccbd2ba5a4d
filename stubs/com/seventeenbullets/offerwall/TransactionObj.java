// Stand-in for the offerwall SDK's TransactionObj (the offerwall SDK is not available here): one
// reward transaction as the offer log keeps it.
package com.seventeenbullets.offerwall;

public class TransactionObj {
    public String gameId;
    public String transactionId;
    public int money;
}
