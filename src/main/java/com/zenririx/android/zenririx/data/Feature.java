package com.zenririx.android.zenririx.data;

import java.util.LinkedHashMap;

/**
 * Feature flags from the setup's "feature" object (Gson), kept as sent: keys and values.
 */
public class Feature extends LinkedHashMap<String, Object> {
}
