/*
 * Drives MainActivity under Robolectric against the real AudioSignal, registered so the activity's
 * bindService receives it. A local HTTP server plays the settings file, an endless ICY stream, the
 * Last.fm API and a cover image, and one test adds a fake FTP server. The @Before method points
 * information's static fields at that server and turns ads, autoplay and Last.fm off; because
 * those fields outlive each test, it sets them again every time. Tests call start() first, then
 * move the work forward with click, idle and until.
 */
package com.tt.radio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;
import com.tt.radio.data.information;

import ilive.elnivelmasalto.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counts requests to the Last.fm path, so a test can tell whether covers were looked up, and
	 * how often.
	 */
	private final AtomicInteger lastFmCalls = new AtomicInteger();
	/**
	 * Served as the settings XML from server threads; volatile so that a new value set by a test
	 * is seen there.
	 */
	private volatile String settings = "<information><RadioName>Radio Prueba</RadioName></information>";
	/**
	 * Sent as StreamTitle in every metadata block of the fake stream, so changing it changes what
	 * the service reads next.
	 */
	private volatile String title = "Artist - Track";
	private HttpServer server;
	private String base;
	private AudioSignal service;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	// The station's servers: settings XML, an ICY stream and Last.fm's track.getInfo with one cover.
	@Before
	public void servers() throws Exception {
		// Port 0 takes a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets the endless stream handler hold one thread while other requests are
		// still answered.
		server.setExecutor(Executors.newCachedThreadPool());
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/settings.xml", x -> answer(x, settings.getBytes()));
		// Each block has 4 audio bytes (the icy-metaint), one length byte counting 16-byte units,
		// and the padded metadata: "StreamTitle='Artist - Track';" is 29 bytes, so 29 / 16 + 1 = 2
		// and 32 zero-padded bytes follow.
		server.createContext("/live", x -> {
			x.getResponseHeaders().add("Content-Type", "audio/aacp");
			x.getResponseHeaders().add("icy-metaint", "4");
			// Length 0 starts a chunked body with no fixed end.
			x.sendResponseHeaders(200, 0);
			try (OutputStream out = x.getResponseBody()) {
				while (true) {
					byte[] meta = ("StreamTitle='" + title + "';").getBytes();
					out.write(new byte[4]);
					out.write(meta.length / 16 + 1);
					out.write(java.util.Arrays.copyOf(meta, (meta.length / 16 + 1) * 16));
					out.flush();
					// The loop ends only when a write fails, after the service disconnects or the
					// server stops.
					Thread.sleep(20);
				}
			} catch (Exception closed) {
			}
		});
		server.createContext("/2.0/", x -> {
			lastFmCalls.incrementAndGet();
			// Only the query for Artist and Track finds an album; its image list has two entries
			// and getCover takes the last, the cover path. Any other title gets an error answer
			// with no track object, so getCover returns null.
			answer(x, (x.getRequestURI().getQuery().contains("artist=Artist&track=Track")
					? "{\"track\":{\"album\":{\"title\":\"Album\",\"image\":[{\"#text\":\"\"},{\"#text\":\"" + base + "/cover.png\"}]}}}"
					: "{\"error\":6,\"message\":\"Track not found\"}").getBytes());
		});
		server.createContext("/cover.png", x -> {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// An 8-by-8 PNG, so its width tells the service's bitmap apart from what the activity
			// draws.
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
			answer(x, png.toByteArray());
		});
		server.start();
		// These three fields send the app's settings, stream and Last.fm requests to the local
		// server.
		information.XMLUrl = base + "/settings.xml";
		information.Stream = base + "/live";
		information.LastFmApi = base + "/2.0/";
		information.Enableads = information.EnableAutoplay = information.EnableLastFm = "no";
		// Every data source reports an endless duration and a 50 ms preparation delay, so
		// onPrepared follows after 50 ms of looper time and playback never completes within a
		// test.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 50));
	}

	private static void answer(com.sun.net.httpserver.HttpExchange x, byte[] body) throws IOException {
		// The fixed length lets a client read the body to its end, and close ends the exchange.
		x.sendResponseHeaders(200, body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	@After
	public void stopServers() {
		// Stopping releases the player and disconnects the ICY connection, so the metadata thread
		// ends before the server does.
		if (service != null) {
			service.stop();
		}
		server.stop(0);
	}

	// Starts MainActivity as the phone does, with the real service behind bindService.
	private void start() throws Exception {
		// Creates the service and registers its binder, so MainActivity's bindService connects to
		// this very instance; setup then runs the activity through create, start and resume.
		service = Robolectric.buildService(AudioSignal.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioSignal.class), service.onBind(null));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Waits until the activity holds this service.
		until(() -> MainActivity.audioSignal == service);
	}

	private void until(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds, each running due main-looper tasks and
		// giving background threads real time; after that the condition must hold.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private void idle(long millis) {
		// Moves the main looper's clock forward by millis and runs whatever falls due, with no
		// real waiting; SystemClock follows that clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private View click(String word) {
		ArrayList<View> found = new ArrayList<>();
		// Takes the first view whose text matches word, clicks it and lets 100 ms of looper time
		// pass.
		activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		idle(100);
		return found.get(0);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int notifications() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size();
	}

	private Intent started() {
		// Takes the next started activity intent off the queue; null when none was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * The progress dialog shown while the settings load is closed once the activity is ready, and
	 * the radio name comes from the served XML. The volume bar starts at the music stream's volume
	 * and maximum, follows a volume-up key, and follows an outside change once the volume_music
	 * observer is notified.
	 */
	@Test
	public void startReadsSettingsAndSetsUpPlayerAndVolume() throws Exception {
		start();
		Dialog progress = ShadowDialog.getShownDialogs().get(0);
		assertTrue(progress instanceof ProgressDialog);
		assertFalse(progress.isShowing());
		assertEquals("Radio Prueba", text(R.id.radioName));
		assertEquals(24, ((TextView) activity.findViewById(R.id.radioName)).getTextSize(), 0.1);
		assertEquals("Detenido", text(R.id.radioStatus));
		assertTrue(activity.findViewById(R.id.BtnPlay).isEnabled());
		assertFalse(activity.findViewById(R.id.BtnStop).isEnabled());
		assertEquals(1, notifications());

		AudioManager audio = app.getSystemService(AudioManager.class);
		SeekBar volume = activity.findViewById(R.id.volumebar);
		int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
		assertEquals(before, volume.getProgress());
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(before + 1, volume.getProgress());
		assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
		until(() -> volume.getProgress() == 2);
	}

	@Test
	public void settingsKeepBuiltInValuesWhenUnreachableOrBroken() {
		// An unknown element is skipped while the known one still applies; afterwards, broken XML
		// and an unreachable address both leave the values as they were.
		information.RadioName = "Built-in";
		settings = "<information><RadioName>Served</RadioName><Nothing>x</Nothing></information>";
		new XMLHelper().get();
		assertEquals("Served", information.RadioName);
		assertEquals(base + "/live", information.Stream);
		settings = "<information><RadioName>Broken</RadioName><Stream>";
		new XMLHelper().get();
		// Port 1 refuses connections, so the fetch fails; @Before restores XMLUrl for later tests.
		information.XMLUrl = "http://127.0.0.1:1/settings.xml";
		new XMLHelper().get();
		assertEquals("Served", information.RadioName);
		assertEquals(base + "/live", information.Stream);
	}

	@Test
	public void autoplayWhenSettingsSayYes() throws Exception {
		// The served XML turns autoplay on, and the 100 ms idle covers the 50 ms preparation
		// delay.
		settings = "<information><EnableAutoplay>yes</EnableAutoplay></information>";
		start();
		idle(100);
		assertTrue(service.isPlaying());
	}

	@Test
	public void adBannerOnlyWhenEnabled() throws Exception {
		start();
		LinearLayout ads = activity.findViewById(R.id.adLinLay);
		assertEquals(View.INVISIBLE, ads.getVisibility());
		information.Enableads = "yes";
		activity.displayAd();
		assertTrue(ads.getChildAt(0) instanceof AdView);
	}

	@Test
	public void playCountsAndStopResets() throws Exception {
		start();
		View play = click("Reproducir");
		View stop = activity.findViewById(R.id.BtnStop);
		assertTrue(service.isPlaying());
		assertEquals(View.INVISIBLE, play.getVisibility());
		assertTrue(stop.isEnabled());
		assertEquals("En vivo", text(R.id.radioStatus));
		// Advancing the clock by 3000 ms makes the counter read 3000 / 1000 = 3 seconds, shown as
		// 00:03.
		idle(3000);
		until(() -> text(R.id.radioCounter).equals("00:03"));
		until(() -> text(R.id.trackName).equals("Track"));

		// Stopping must bring the play button back, zero the counter, clear artist and track, show
		// a bitmap background and remove the notification.
		stop.performClick();
		idle(100);
		assertFalse(service.isPlaying());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertTrue(play.isEnabled());
		assertEquals("Detenido", text(R.id.radioStatus));
		assertEquals("00:00", text(R.id.radioCounter));
		assertEquals("", text(R.id.artistName) + text(R.id.trackName));
		assertTrue(activity.findViewById(R.id.MainPlayer).getBackground() instanceof BitmapDrawable);
		assertEquals(0, notifications());
	}

	@Test
	public void playerErrorEnablesPlayAgain() throws Exception {
		// Makes setDataSource throw for the stream, so play() goes through onError to the error
		// status, and the play button must be usable again.
		ShadowMediaPlayer.addException(DataSource.toDataSource(information.Stream), new IOException());
		start();
		View play = click("Reproducir");
		assertFalse(service.isPlaying());
		assertEquals("Error de conexión", text(R.id.radioStatus));
		assertTrue(play.isEnabled());
		assertEquals(View.VISIBLE, play.getVisibility());
	}

	@Test
	public void nowPlayingFollowsIcyTitle() throws Exception {
		start();
		click("Reproducir");
		until(() -> text(R.id.artistName).equals("Artist") && text(R.id.trackName).equals("Track"));
		assertEquals("aac", service.getCurrentStationType());
		// The notification, shown since start, is rebuilt with the new text because setTitle
		// refreshes it while notified is set.
		until(() -> "Artist - Track".equals(shadowOf(app.getSystemService(NotificationManager.class))
				.getAllNotifications().get(0).extras.getString("android.text")));
		title = "Solo";
		until(() -> text(R.id.artistName).equals("") && text(R.id.trackName).equals("Solo"));
		assertEquals(0, lastFmCalls.get());
	}

	@Test
	public void albumCoverFromLastFmOrLogo() throws Exception {
		information.EnableLastFm = "yes";
		start();
		View cover = activity.findViewById(R.id.MainPlayer);
		click("Reproducir");
		until(() -> service.getAlbumCover() != null);
		until(() -> ((BitmapDrawable) cover.getBackground()).getBitmap().getWidth() == 800);
		assertEquals(8, service.getAlbumCover().getWidth());
		assertEquals("Album", service.getAlbum());
		title = "Unknown - Song";
		until(() -> lastFmCalls.get() == 2 && text(R.id.trackName).equals("Song"));
		idle(100);
		assertNull(service.getAlbumCover());
		assertNull(LastFMCover.album);
		assertEquals(96, ((BitmapDrawable) cover.getBackground()).getBitmap().getWidth());
	}

	/**
	 * Share puts the store link and subject into a send intent wrapped in a chooser and read back
	 * from EXTRA_INTENT; Rate opens the same link with ACTION_VIEW.
	 */
	@Test
	public void shareAndRateSendTheStoreLink() throws Exception {
		start();
		click("Compartir");
		Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(information.Goplay, send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Escucha esta radio", send.getStringExtra(Intent.EXTRA_SUBJECT));
		click("Enviar");
		send = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("I'm listening"));
		click("Calificar");
		Intent rate = started();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(information.Goplay, rate.getDataString());
	}

	private void exit(int answer) {
		// Opens the exit dialog and presses the given button; idle(0) runs whatever the press
		// posted.
		click("Salir");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
		idle(0);
	}

	@Test
	public void exitAsksThenStopsAndFinishes() throws Exception {
		start();
		click("Reproducir");
		exit(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(service.isPlaying());
		assertFalse(activity.isFinishing());
		exit(AlertDialog.BUTTON_POSITIVE);
		assertFalse(service.isPlaying());
		assertEquals(0, notifications());
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void pagesOpenTheirAddresses() throws Exception {
		start();
		click("Twitter");
		ViewGroup twitter = Robolectric.buildActivity(TwActivity.class, started()).setup().get()
				.findViewById(android.R.id.content);
		assertEquals(information.Twitter, shadowOf((WebView) twitter.getChildAt(0)).getLastLoadedUrl());
		click("Web 4");
		Intent web = started();
		assertEquals(WvActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://partner.example/", web.getStringExtra("URL"));
		click("Acerca");
		assertEquals(AboutActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void callStopsPlaybackAndPlaysAgainAfterIt() throws Exception {
		start();
		TelephonyManager phone = app.getSystemService(TelephonyManager.class);
		click("Reproducir");
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(service.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
		controller.pause().resume();
		idle(100);
		assertTrue(service.isPlaying());

		activity.findViewById(R.id.BtnStop).performClick();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertNull(started());
		controller.pause().resume();
		idle(100);
		assertFalse(service.isPlaying());
	}

	@Test
	public void ftpImagesPopUpInNameOrder() throws Exception {
		// Port 0 takes a free port; the files are added as c, a, b, so only sorting yields a, b,
		// c.
		FakeFtpServer ftp = new FakeFtpServer();
		ftp.setServerControlPort(0);
		ftp.addUserAccount(new UserAccount("user", "secret", "/"));
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry("/empty"));
		for (String name : new String[] {"c", "a", "b"}) {
			files.add(new FileEntry("/NO/img/" + name + ".jpg", name));
		}
		ftp.setFileSystem(files);
		ftp.start();
		start();
		MyFTPClient client = activity.myFTPClient;
		int port = ftp.getServerControlPort();
		// A wrong password must fail before the right one connects.
		assertFalse(client.ftpConnect("127.0.0.1", "user", "wrong", port));
		assertTrue(client.ftpConnect("127.0.0.1", "user", "secret", port));
		assertEquals("/", client.ftpGetCurrentWorkingDirectory());
		File image = new File(Environment.getExternalStorageDirectory(), "Download/img.jpg");
		// Each updateImage fetches the next name, wrapping back to a after c; each file's content
		// is its own name.
		for (String name : new String[] {"a", "b", "c", "a"}) {
			activity.updateImage();
			assertEquals(name, new String(Files.readAllBytes(image.toPath())));
		}
		idle(0);
		// The image pop-up is found by its tag in the activity's fragment manager.
		assertTrue(((DialogFragment) activity.fm.findFragmentByTag("Dialog Fragment")).getDialog().isShowing());
		// An empty folder lists nothing, so nothing is downloaded.
		assertFalse(client.ftpDownloadFilesInOrder("/empty/", image.getPath()));
		ftp.stop();
	}

	@Test
	public void closeStoresFirstTimeAndStopsIdleService() throws Exception {
		start();
		ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
		connection.onServiceDisconnected(null);
		Thread.sleep(1100);
		idle(0);
		connection.onServiceConnected(null, service.onBind(null));
		controller.pause().stop().destroy();
		assertTrue(shadowOf(activity.getContentResolver()).getContentObservers(Settings.System.getUriFor("volume_music")).isEmpty());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("first_time", true));
		assertEquals(AudioSignal.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
