/*
 * A bound service that owns the MediaPlayer for information.Stream. Once playback starts, it opens
 * a second HTTP connection to the same address and reads ICY metadata on a background thread.
 * Every state change goes through send, which stores a status string resource and broadcasts an
 * action; clients bound through RadioBinder then read state through the getters. A title change
 * splits artist from track, refreshes the notification when it is shown and, with Last.fm on,
 * fetches a cover on that same background thread. release is the one way back to stopped and
 * clears the player, the connection and the flags.
 */
package com.tt.radio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.tt.radio.data.information;

import ilive.elnivelmasalto.R;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Plays the station's stream and reads its ICY metadata; every state change
// is broadcast with one of the MODE_ actions that MainActivity listens to.
public class AudioSignal extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener {
	public static final String MODE_CREATED = "com.tt.radio.CREATED";
	public static final String MODE_PREPARING = "com.tt.radio.PREPARING";
	public static final String MODE_PLAYING = "com.tt.radio.PLAYING";
	public static final String MODE_STOPPED = "com.tt.radio.STOPPED";
	public static final String MODE_FIVE = "com.tt.radio.MODE_FIVE";
	public static final String MODE_TYPE_KNOWN = "com.tt.radio.TYPE_KNOWN";
	public static final String MODE_ERROR = "com.tt.radio.ERROR";
	public static final String MODE_COMPLETED = "com.tt.radio.COMPLETED";
	public static final String MODE_NINE = "com.tt.radio.MODE_NINE";
	public static final String MODE_BUFFERING_START = "com.tt.radio.BUFFERING_START";
	public static final String MODE_BUFFERING_END = "com.tt.radio.BUFFERING_END";
	public static final String MODE_TITLE_CHANGED = "com.tt.radio.TITLE_CHANGED";
	public static final String MODE_COVER_READY = "com.tt.radio.COVER_READY";
	public static final String MODE_DESTROYED = "com.tt.radio.DESTROYED";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Returns this very instance, so in-process clients call the service's methods directly.
	 */
	private final IBinder binder = new RadioBinder();
	/**
	 * Volatile because the metadata thread compares it with its own player to know when to stop.
	 */
	private volatile MediaPlayer player;
	/**
	 * Kept so release can disconnect it, which makes the metadata thread's blocked read fail and
	 * end.
	 */
	private volatile HttpURLConnection icy;
	/**
	 * preparing and playing block a second play(); notified says whether title changes must
	 * rebuild the notification.
	 */
	private boolean preparing, playing, notified;
	/**
	 * A string resource id that getStatus turns into text.
	 */
	private int status = R.string.st_stopped;
	/**
	 * The elapsedRealtime value taken at onPrepared, the zero point of getPlayingTime.
	 */
	private long startTime;
	/**
	 * Written on the metadata thread and read by clients, hence volatile; album is set only
	 * through setAlbum.
	 */
	private volatile String artist = "", track = "", album, type = "";
	private volatile Bitmap cover;

	public class RadioBinder extends Binder {
		public AudioSignal getService() {
			return AudioSignal.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		send(R.string.st_stopped, MODE_CREATED);
	}

	@Override
	public void onDestroy() {
		release(R.string.st_stopped, MODE_DESTROYED);
		exitNotification();
		super.onDestroy();
	}

	private void send(int newStatus, String action) {
		// Stored before the broadcast so a receiver calling getStatus already sees the new text.
		status = newStatus;
		sendBroadcast(new Intent(action));
	}

	public void play() {
		// Repeated taps while preparing or playing create no second player.
		if (preparing || playing) {
			return;
		}
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnErrorListener(this);
		player.setOnCompletionListener(this);
		player.setOnInfoListener(this);
		try {
			player.setDataSource(information.Stream);
			// prepareAsync returns at once and onPrepared follows later; preparing is set only
			// after it, so a throwing setDataSource leaves it false.
			player.prepareAsync();
			preparing = true;
			send(R.string.st_buffering, MODE_PREPARING);
		} catch (Exception e) {
			// A bad source takes the error path: release, the error status and MODE_ERROR.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		preparing = false;
		playing = true;
		startTime = SystemClock.elapsedRealtime();
		send(R.string.st_playing, MODE_PLAYING);
		// The player passed in is the metadata thread's token: the thread stops once the field no
		// longer holds it.
		readMetadata(mp);
	}

	private void release(int newStatus, String action) {
		// Disconnecting first unblocks the metadata thread's read.
		if (icy != null) {
			icy.disconnect();
			icy = null;
		}
		if (player != null) {
			player.release();
			player = null;
		}
		// Cleared flags let play() start over after a stop, an error or a completion.
		preparing = playing = false;
		send(newStatus, action);
	}

	public void stop() {
		release(R.string.st_stopped, MODE_STOPPED);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		release(R.string.st_error, MODE_ERROR);
		// Returning true marks the error as handled, so MediaPlayer does not follow it with
		// onCompletion.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		release(R.string.st_stopped, MODE_COMPLETED);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			send(R.string.st_buffering, MODE_BUFFERING_START);
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			send(R.string.st_playing, MODE_BUFFERING_END);
		}
		return false;
	}

	// Reads StreamTitle='Artist - Track' from the stream's ICY metadata while mp plays.
	private void readMetadata(final MediaPlayer mp) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(information.Stream).openConnection();
					// Asks the server to interleave metadata blocks with the audio.
					c.setRequestProperty("Icy-MetaData", "1");
					icy = c;
					// String.valueOf turns a missing content type into the text null instead of
					// failing; audio/aacp, for example, is reported as aac.
					String contentType = String.valueOf(c.getContentType());
					type = contentType.contains("aac") ? "aac" : contentType;
					sendBroadcast(new Intent(MODE_TYPE_KNOWN));
					// Without an icy-metaint header the value is 0 and the loop never runs.
					int metaint = c.getHeaderFieldInt("icy-metaint", 0);
					DataInputStream in = new DataInputStream(c.getInputStream());
					byte[] audio = new byte[metaint];
					// Each round skips metaint audio bytes, then reads one length byte counting
					// 16-byte units and then that many bytes: a length byte of 2 means 32 bytes of
					// zero-padded text.
					while (metaint > 0 && player == mp) {
						in.readFully(audio);
						byte[] meta = new byte[in.readUnsignedByte() * 16];
						in.readFully(meta);
						String m = new String(meta, "UTF-8");
						int start = m.indexOf("StreamTitle='");
						if (start >= 0 && player == mp) {
							// 13 is the length of StreamTitle=', so the title runs from there up
							// to the next '; and setTitle runs on this thread.
							setTitle(m.substring(start + 13, m.indexOf("';", start)));
						}
					}
					c.disconnect();
				} catch (Exception e) {
					// the stream closed or gives no metadata: the title stays as it is
				}
			}
		}).start();
	}

	private void setTitle(String title) {
		// Splits at the first " - ": "Artist - Track" gives Artist and Track, while "Solo" gives
		// an empty artist and Solo as the track.
		int dash = title.indexOf(" - ");
		String newArtist = dash < 0 ? "" : title.substring(0, dash);
		String newTrack = dash < 0 ? title : title.substring(dash + 3);
		// The same title arrives in every block, so repeats return here without broadcasts or
		// lookups.
		if (newArtist.equals(artist) && newTrack.equals(track)) {
			return;
		}
		artist = newArtist;
		track = newTrack;
		// Cleared before the broadcast so receivers never pair the new title with the old cover.
		cover = null;
		if (notified) {
			showNotification();
		}
		sendBroadcast(new Intent(MODE_TITLE_CHANGED));
		if (information.EnableLastFm.equals("yes")) {
			// Blocks this thread on the network; getCover may return null, and MODE_COVER_READY is
			// sent either way.
			cover = LastFMCover.getCover(artist, track);
			sendBroadcast(new Intent(MODE_COVER_READY));
		}
	}

	public boolean isPlaying() {
		return playing;
	}

	public boolean isPreparingStarted() {
		return preparing;
	}

	public String getStatus() {
		return getString(status);
	}

	public String StationName() {
		return information.RadioName;
	}

	public String getPlayingTime() {
		if (!playing) {
			return "00:00";
		}
		// Whole seconds since onPrepared: 125000 ms gives 125 s, shown as 02:05.
		long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	public String getArtist() {
		return artist;
	}

	public String getTrack() {
		return track;
	}

	public String getCurrentStationType() {
		return type;
	}

	public Bitmap getAlbumCover() {
		return cover;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getAlbum() {
		return album == null ? "" : album;
	}

	/**
	 * Clears title, cover and album without sending any broadcast.
	 */
	public void resetMetadata() {
		artist = "";
		track = "";
		cover = null;
		album = null;
	}

	public void showNotification() {
		notified = true;
		// Tapping the notification opens MainActivity; the text shows the track alone when the
		// artist is empty, otherwise artist - track.
		PendingIntent open = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.logo)
				.setContentTitle(information.RadioName)
				.setContentText(artist.equals("") ? track : artist + " - " + track)
				.setContentIntent(open)
				.setOngoing(true)
				.build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
	}

	/**
	 * Cancels the notification and keeps setTitle from rebuilding it.
	 */
	public void exitNotification() {
		notified = false;
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}
}
