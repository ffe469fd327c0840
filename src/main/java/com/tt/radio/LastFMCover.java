/*
 * Calls track.getInfo with the artist and the track URL-encoded, reads the whole JSON answer, then
 * downloads and decodes the last image listed for the album. The static album field carries the
 * album title out beside the returned bitmap, so all callers share it.
 */
package com.tt.radio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tt.radio.data.information;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

// Looks a track's album up on Last.fm (track.getInfo) and fetches its cover.
public class LastFMCover {
	public static String album;

	// The album's largest image, or null (and album null) when Last.fm has none.
	public static Bitmap getCover(String artist, String track) {
		album = null;
		try {
			String url = information.LastFmApi + "?method=track.getInfo&format=json&api_key="
					+ information.LastFmKey + "&artist=" + URLEncoder.encode(artist, "UTF-8")
					+ "&track=" + URLEncoder.encode(track, "UTF-8");
			// The \A delimiter makes next() return the whole stream as one token.
			Scanner answer = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A");
			// An error answer has no track object, so getJSONObject throws and null is returned.
			JSONObject albumInfo = new JSONObject(answer.next()).getJSONObject("track").getJSONObject("album");
			JSONArray images = albumInfo.getJSONArray("image");
			InputStream image = new URL(images.getJSONObject(images.length() - 1).getString("#text")).openStream();
			Bitmap cover = BitmapFactory.decodeStream(image);
			image.close();
			// album is set only when decoding succeeded, so an undecodable image leaves it null.
			if (cover != null) {
				album = albumInfo.getString("title");
			}
			return cover;
		} catch (Exception e) {
			return null;
		}
	}
}
