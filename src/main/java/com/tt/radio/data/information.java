/*
 * Holds the station's settings as public static strings read across the app. Every field is a
 * String, so XMLHelper can set any of them from element text.
 */
package com.tt.radio.data;

// The station's settings: built-in values, replaced by those that the
// settings XML at XMLUrl names (see XMLHelper).
public class information {
	public static String RadioName = "Radio Example";
	public static String Stream = "http://radio.example:8000/live";
	public static String XMLUrl = "http://radio.example/settings.xml";
	/**
	 * Switches count as on only when they equal yes, as AudioSignal checks EnableLastFm.
	 */
	public static String Enableads = "no";
	public static String PublisherID = "ca-app-pub-0000000000000000/0000000000";
	public static String EnableLastFm = "yes";
	public static String EnableAutoplay = "no";
	public static String Goplay = "http://radio.example/app";
	public static String Twitter = "http://partner.example/twitter";
	public static String Facebook = "http://partner.example/facebook";
	public static String LastFmApi = "http://ws.audioscrobbler.com/2.0/";
	public static String LastFmKey = "LASTFM_API_KEY";
}
