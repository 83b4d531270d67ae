/*
 * One line item of an order, turned into a map of string fields for the order's JSON payload.
 */
package com.solvalio.android;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class eMMaProduct {
    private String productId;
    private String productName;
    private String price;
    private String qty;
    Map<String, String> extras;
    
    eMMaProduct(String productId, String productName,float price, float quantity, Map<String, String> extras){
        this.productId = productId;
        this.productName = productName;
        // Price and quantity are kept as Float.toString text, so 2f becomes "2.0".
        this.price = Float.toString(price);
        this.qty = Float.toString(quantity);
        this.extras = extras;
    }
    
    Map<String, Object> toMap(){
        Map<String, Object> prod = new HashMap<String, Object>();
        prod.put("product_name", productName);
        prod.put("product_id", productId);
        prod.put("quantity", qty);
        prod.put("price", price);
        // Extras are nested as a JSON object and left out when null.
        if(extras != null)
            prod.put("extras", new JSONObject(extras));
        return prod;
    }
}
