// Stand-in for the Facebook SDK's app events: event and parameter names.
package com.facebook.appevents;

public class AppEventsConstants {
    public static final String EVENT_NAME_ADDED_TO_CART = "added_to_cart";
    public static final String EVENT_PARAM_NUM_ITEMS = "num_items";
    public static final String EVENT_PARAM_CONTENT_TYPE = "content_type";
    public static final String EVENT_PARAM_CONTENT_ID = "content_id";
    public static final String EVENT_PARAM_CURRENCY = "currency";
}
