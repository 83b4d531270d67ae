/*
 * Holds one purchase and its line items, and turns them into a key-value map for sending. The
 * order's products become a JSON array of per-product objects, and optional fields are left out
 * when null.
 */
package com.solvalio.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class eMMaOrder {
    private String orderId;
    private String totalPrice;
    private String customerId;
    private String coupon;
    private String currency;
    private ArrayList<eMMaProduct> products;
    private Map<String, String> extras;
    
    eMMaOrder(String orderId, String customerId, float totalPrice, String currency, String coupon, Map<String, String> extras){
        this.orderId = orderId;
        this.customerId = customerId;
        // Stored as text, so 12.5f becomes "12.5" in the map.
        this.totalPrice = Float.toString(totalPrice);
        this.coupon = coupon;
        this.extras = extras;
        this.currency = currency;
        // A null currency defaults to "EUR", but setCurrency can still set it to null later.
        if(this.currency == null)
            this.currency = "EUR";
        products = new ArrayList<eMMaProduct>();
    }
    
    /**
     * Items are appended in call order, and repeated product IDs stay as separate entries.
     */
    void addProduct(String productId, String productName, float quantity, float price, Map<String, String> extras){
        eMMaProduct product = new eMMaProduct(productId, productName, price, quantity, extras);
        products.add(product);
    }
    
    void setCurrency(String currency){
        this.currency = currency;
    }
    
    /**
     * Each call builds a new map; products keep the order they were added in.
     */
    Map<String, Object> toMap(){
        ArrayList<JSONObject> prods = new ArrayList<JSONObject>();
        
        for(eMMaProduct ep: products){
            JSONObject json = new JSONObject(ep.toMap());
            prods.add(json);
        }
        
        Map<String, Object> orderDic = new HashMap<String, Object>();
        
        orderDic.put("orderid", orderId);
        if(customerId != null)
            orderDic.put("customerid", customerId);
        orderDic.put("price", totalPrice);
        orderDic.put("emma_currency_code", currency);
        // The list holds JSONObjects, so "products" becomes an array of product objects.
        orderDic.put("products", new JSONArray(prods));
        if(coupon != null)
            orderDic.put("cupon", coupon);
        
        if(extras != null)
            orderDic.put("extras", new JSONObject(extras));
        return orderDic;
    }
}
