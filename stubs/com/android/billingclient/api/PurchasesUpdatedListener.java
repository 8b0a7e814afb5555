// Stand-in for Play Billing's PurchasesUpdatedListener. Java, not Kotlin: the app overrides it with
// both List<Purchase>? and MutableList<Purchase>?, which only a Java (platform-typed) List accepts.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
