package veldenia.ambi.iap;

import java.util.HashSet;
import java.util.Set;

/**
 * The products this app owns, as read from the billing service; only purchases whose signature
 * verified are added.
 */
public class Inventory {

    private final Set<String> purchases = new HashSet<>();

    void addPurchase(String productId) {
        this.purchases.add(productId);
    }

    public boolean hasPurchase(String productId) {
        return this.purchases.contains(productId);
    }
}
