package com.zenririx.android.zenririx.data;

/**
 * Feature flags from the setup's "feature" object (Gson).
 */
public class Feature {
}
