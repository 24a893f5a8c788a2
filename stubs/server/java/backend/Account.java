// Replacement for the VPN provider's backend: one account's state (plain fields, read and set by tests).
package backend;

import java.util.ArrayList;
import java.util.List;

public class Account {
    public String plan;              // null: "Premium" or "Free" from premium
    public boolean premium;          // set only by tests: no purchase is ever verified
    public int restrictType;         // quota's restrict_type_id
    public int promoPricing;         // quota's promo_pricing
    public int upgradeDialogId;      // reg's upgrade_dialog_id
    public boolean email, rate, fb, tw; // claimed free-traffic actions (email: an invite was sent)
    public String referrer, devId, pushToken;
    public final List<String> tokens = new ArrayList<>();   // tokens that use this account
    public final List<String> devIds = new ArrayList<>();
    public final List<String[]> supportRequests = new ArrayList<>(); // {email, message}
    public final List<String> invites = new ArrayList<>();  // invited e-mails
    public final List<Integer> unionCodes = new ArrayList<>(); // codes not yet used

    public String plan() { return plan != null ? plan : premium ? "Premium" : "Free"; }

    /** Free traffic: 500 MB plus 100 MB per claimed action. */
    public String data() {
        if (premium) return "unlimited";
        int n = (email ? 1 : 0) + (rate ? 1 : 0) + (fb ? 1 : 0) + (tw ? 1 : 0);
        return (500 + 100 * n) + " MB";
    }

    public String access() { return premium ? "unlimited" : restrictType > 0 ? "restricted" : "limited"; }
}
