// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig),
// which is not served here. The app only names the type (AdData's field, never assigned), so the
// stand-in has no members.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {
}
