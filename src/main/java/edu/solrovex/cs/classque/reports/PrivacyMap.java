package edu.solrovex.cs.classque.reports;

import edu.solrovex.cs.classque.common.StringGetter;

import java.util.HashMap;
import java.util.Random;

/* A map from usernames to random names used to hide usernames */
public class PrivacyMap implements StringGetter  {
    
    private static final int NUM_VALUES = 900000;
    private static final int FIRST_VALUE = 100000;
    private HashMap<String,String> privacy;
    private Random rand;
    public PrivacyMap() {
        privacy = new HashMap<String,String>();
        rand = new Random();
    }
    // return a privatized name for a username
    public String get(String username) {
        String privateName = privacy.get(username);
        if (privateName != null)
            return privateName;
        // all private names are in use
        if (privacy.size() == NUM_VALUES)
            return null;
        do {
            // nextInt(900000) + 100000 gives 100000 through 999999, always six digits.
            int id = rand.nextInt(NUM_VALUES) + FIRST_VALUE;
            privateName = "student" + id;
            // containsValue scans every entry, and retries grow as the map fills.
            if (!privacy.containsValue(privateName)) {
                privacy.put(username, privateName);
                break;
            }
        } while (true);
        return privateName;
    }
}
