/*
 * Runs the radio player screen and keeps it in step with the AudioSignal playback service.
 * onCreate wires the buttons and starts PostAsync, which shows a progress dialog while
 * XMLHelper.get() runs off the main thread, then binds to AudioSignal, listens for phone calls and
 * calls MusicOn to style the views, start the service and place the ad. After binding, AudioSignal
 * state changes arrive as MODE_* broadcasts, and RadioUpdateReceiver uses them to swap the
 * Play/Stop buttons and refresh status, metadata and artwork. In parallel, a background thread
 * connects MyFTPClient and starts a self-rescheduling task that downloads an image and shows
 * DFragment while the screen is visible. The static audioSignal and the static views are shared by
 * the receiver, the timer task and the call listener, so all of them require binding and MusicOn
 * to have happened first.
 */
package com.tt.radio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.tt.radio.data.information;

import ilive.elnivelmasalto.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity {
	/**
	 * Compared with audioSignal.getCurrentStationType() in the MODE_TYPE_KNOWN branch.
	 */
	private static final String SIGNAL_AAC = "aac";
	/**
	 * Static and assigned only in onServiceConnected, then set back to null on disconnect. Every
	 * method that calls into it needs the service to be bound already.
	 */
	public static AudioSignal audioSignal;
	private Handler handler;
	private Button button;
	private Intent bindIntent;
	private static boolean audioOff;
	private TelephonyManager phoneMngr;
	/**
	 * These views are assigned only in MusicOn. The static stopchangeicon and the broadcast
	 * receiver throw NullPointerException if they run before that.
	 */
	private static Button BtnPlay, BtnStop;
	AdView adView;
	private static TextView trackName, radioCounter;
	private static TextView artistName;
	private static TextView radioStatus;
	private TextView radioName;
	private Handler mHandler;
	private ContentObserver mVolumeObserver;
	private SeekBar volControl;
	private AudioManager AudioMgr;
	private String LOADING;
	private RadioUpdateReceiver radioUpdateReceiver;
	/**
	 * With the value "yes", MusicOn hides the matching view (GONE). Any other value leaves it
	 * shown.
	 */
	String ShowArtist = "no";
	String ShowTrack = "no";
	final Context context = this;
	/**
	 * Set when a ringing call interrupts playback. It is read when the call ends and in onResume,
	 * which restarts the stream once and then clears the flag.
	 */
	private boolean audioOncall = false;
    String TAG = "FtpApp";
    /**
     * Interval in milliseconds between FTP image checks: 120000 ms is two minutes.
     */
    int adDelay = 120000;
    /**
     * Written on the main thread in onPause/onResume and read inside the runOnUiThread block of
     * updateImage, so the dialog only appears while the screen is in the foreground.
     */
    boolean activityVisible = true;
    MyFTPClient myFTPClient;
    FragmentManager fm;
    /**
     * Only one Timer is kept here, so updatePlayTimer can cancel the previous one and onDestroy
     * can stop ticking.
     */
    private Timer timer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playerfinal);
		mHandler = new Handler();
		myFTPClient = new MyFTPClient ();
        fm = getSupportFragmentManager();
        
        Button share = findViewById(R.id.btnFacebook);
        share.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                        share();
                }
        });
		
		Button off = findViewById(R.id.btnOff);
        off.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                        Off();
                }
        });
        
        Button rate = findViewById(R.id.rate);
        rate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                        rate();
                }
        });
		// The service is bound in PostAsync.onPostExecute, so nothing that needs audioSignal runs
		// until helper.get() has finished.
		new PostAsync().execute();
        // FTP work must stay off the main thread, because Android rejects network I/O there.
        new Thread(new Runnable() {
            public void run() {
                if (myFTPClient.ftpConnect("ftp.radio.example", "ftpuser@radio.example",
                        "FTP_PASSWORD", 21))
                {
                    Log.d(TAG, "Connection Success");
                    Log.i(TAG, myFTPClient.ftpGetCurrentWorkingDirectory());

                    // The image task is only started after a successful connection. A failed
                    // connect means no image checks ever run.
                    startRepeatingTask();
                }
                else
                {
                    Log.d(TAG, "Connection failed");
                }
            }
        }).start();

	}
    /**
     * Runs on a worker thread. It downloads into Download/img.jpg on external storage and, only if
     * both the download reports success and the file exists, posts the dialog to the UI thread.
     */
    public void updateImage() {
		String imgSrcDir = "/NO/img/"; 
		String imgDest = Environment.getExternalStorageDirectory().getPath()+"/Download/img.jpg";
		boolean status = myFTPClient.ftpDownloadFilesInOrder (imgSrcDir, imgDest);
		if(status){
			File f = new File(imgDest);
			if(f.exists()){
			BitmapFactory.decodeFile(imgDest);
			this.runOnUiThread(new Runnable() {
	            public void run() {
	                //Update the UI from here
					if ( activityVisible )
					{
						// Showing a DialogFragment after the activity has saved its state can
						// throw, which is why the activityVisible check comes first.
						DFragment dFragment = new DFragment();
			        	// Show DialogFragment
			        	dFragment.show(fm, "Dialog Fragment");
			        }
	            }
	        });
			}
		}
    }
       
    /**
     * Each tick starts a new thread to call updateImage, so the FTP transfer never blocks the
     * handler's thread. The finally block re-posts the runnable every adDelay ms even if creating
     * the thread fails.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override 
        public void run() {
             try {
                 Thread thread = new Thread( new Runnable(){
                			@Override
                			public void run(){
                				updateImage();
                			}
                 });
                 thread.start();
                 Log.i(TAG, "Tick");
             } finally {
            	 // reschedule even if starting the update throws
                 mHandler.postDelayed(mStatusChecker, adDelay);
             }
        }
    };

    /**
     * The first tick runs directly on the calling FTP thread. Later ticks come from mHandler,
     * which onCreate created on the main thread.
     */
    void startRepeatingTask() {
        mStatusChecker.run(); 
    }

    /**
     * Drops the pending tick, which stops the chain. A thread already started keeps running until
     * updateImage returns.
     */
    void stopRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
    }
	/**
	 * Called once from onPostExecute on the main thread. Any exception, for example a text-size
	 * string that is not an integer, jumps to the catch and skips everything after it, including
	 * startService and displayAd.
	 */
	public void MusicOn() {

	
			try {
	
				Typeface font = Typeface.createFromAsset(getAssets(), "main.ttf");
	
					String SizeMain = getResources().getString(
							R.string.radioname_text_size);
					int SizeMainFinal = Integer.parseInt(SizeMain);
					String SizeStatus = getResources().getString(
							R.string.radiostatus_text_size);
					int SizeStatusFinal = Integer.parseInt(SizeStatus);
					String SizeCounter = getResources().getString(
							R.string.radiocounter_text_size);
					int SizeCounterFinal = Integer.parseInt(SizeCounter);
					String SizeTrack = getResources().getString(
							R.string.trackname_text_size);
					int SizeTrackFinal = Integer.parseInt(SizeTrack);
					String SizeArtist = getResources().getString(
							R.string.artistname_text_size);
					int SizeArtistFinal = Integer.parseInt(SizeArtist);
	
					BtnPlay = findViewById(R.id.BtnPlay);
					BtnStop = findViewById(R.id.BtnStop);
	
					BtnPlay.setEnabled(true);
					BtnStop.setEnabled(false);
	
					radioName = findViewById(R.id.radioName);
					radioName.setTextColor(Color.parseColor(getResources()
							.getString(R.string.radioname_tex_color)));
					radioName.setTypeface(font);
					radioName.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							SizeMainFinal);
	
					radioCounter = findViewById(R.id.radioCounter);
					radioCounter.setTextColor(Color.parseColor("#FFFFFF"));
					radioCounter.setTypeface(font);
					radioCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							SizeCounterFinal);
	
					radioStatus = findViewById(R.id.radioStatus);
					radioStatus.setTextColor(Color.parseColor("#FFFFFF"));
					radioStatus.setTypeface(font);
					radioStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							SizeStatusFinal);
	
					artistName = findViewById(R.id.artistName);
					artistName.setTextColor(Color.parseColor("#FFFFFF"));
					artistName.setTypeface(font);
					// The artist and track views are looked up here, so the receiver's
					// updateMetadata calls depend on MusicOn having run.
					if (ShowArtist.equals("yes")) {
						artistName.setVisibility(View.GONE);
					}
					artistName.setTextSize(TypedValue.COMPLEX_UNIT_SP, SizeArtistFinal);
	
					trackName = findViewById(R.id.trackName);
					trackName.setTextColor(Color.parseColor("#FFFFFF"));
					trackName.setTypeface(font);
					trackName.setTextSize(TypedValue.COMPLEX_UNIT_SP, SizeTrackFinal);
					trackName.setSelected(true);
	
					if (ShowTrack.equals("yes")) {
						trackName.setVisibility(View.GONE);
					}
	
					LOADING = getResources().getString(R.string.st_buffering);
	
					// adding seekbar volume control
					AudioMgr = (AudioManager) this
							.getSystemService(Context.AUDIO_SERVICE);
					int maxVolume = AudioMgr
							.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					int curVolume = AudioMgr
							.getStreamVolume(AudioManager.STREAM_MUSIC);
	
					volControl = findViewById(R.id.volumebar);
					// The bar is scaled to the music stream's own range, so one step of progress
					// equals one system volume step.
					volControl.setMax(maxVolume);
					volControl.setProgress(curVolume);
					volControl
							.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	
								@Override
								public void onStopTrackingTouch(SeekBar seekBar) {
								}
	
								@Override
								public void onStartTrackingTouch(SeekBar seekBar) {
								}
	
								// fromUser is ignored. Changes made in code (the volume keys, the
								// observer) also write the stream volume.
								@Override
								public void onProgressChanged(SeekBar seekBar,
										int progress, boolean fromUser) {
									AudioMgr.setStreamVolume(
											AudioManager.STREAM_MUSIC, progress,
											0);
	
								}
							});
	
					// register volume observer change
					final Handler mHandler = new Handler();
					// Keeps the bar in sync when the volume changes outside this screen. onDestroy
					// unregisters it.
					mVolumeObserver = new ContentObserver(mHandler) {
						@Override
						public void onChange(boolean selfChange) {
							super.onChange(selfChange);
							if (!(volControl == null || AudioMgr == null)) {
								int volume = AudioMgr
										.getStreamVolume(AudioManager.STREAM_MUSIC);
								volControl.setProgress(volume);
							}
						}
	
					};
					// bind volume control to system sound level
					getContentResolver().registerContentObserver(
							Settings.System.getUriFor(
									Settings.System.VOLUME_SETTINGS[AudioManager.STREAM_MUSIC]),
							false, mVolumeObserver);
	
				// Starting the service as well as binding it keeps it running after unbind.
				// onDestroy only stops it when it is neither playing nor preparing.
				startService(new Intent(this, AudioSignal.class));
				displayAd();
			} catch (Exception e) {
				e.printStackTrace();
			}
	
	}
	/**
	 * Both volume keys are consumed here and move the seek bar one step. The bar's listener then
	 * applies the volume, so the system volume key behavior never runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		volControl = findViewById(R.id.volumebar);
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// increase the volume
			int index = volControl.getProgress();
			result = true;
			// For example, progress 7 on a 0..15 bar becomes 8, and onProgressChanged sets the
			// music stream to 8. SeekBar clamps the value, so at 15 (or 0 for down) it stays put.
			volControl.setProgress(index + 1);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			int index = volControl.getProgress();
			volControl.setProgress(index - 1);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Places a banner only when information.Enableads is "yes". Otherwise it collapses the ad
	 * container.
	 */
	public void displayAd()
    {
        if( information.Enableads.equals("yes") )
        {
            try{
                // A previous AdView is destroyed before a new one is created, which releases the
                // old one if this runs more than once.
                if(adView != null) {
                    adView.destroy();
                }
                adView = new AdView(this);
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId(information.PublisherID);

                LinearLayout layout = findViewById(R.id.adLinLay);

                layout.addView(adView);

                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                        .addTestDevice(information.PublisherID).build();

                adView.loadAd(adRequest);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        else{
            LinearLayout layout = findViewById(R.id.adLinLay); // name of linearlayout
            // Zero width and height plus INVISIBLE make the container take no room in the layout.
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(0,0);
            layout.setLayoutParams(llParams);
            layout.setVisibility(View.INVISIBLE);
        }
    }

	/**
	 * Shows the play time at once, then refreshes it every second. Called from onServiceConnected,
	 * so audioSignal must be set.
	 */
	public void updatePlayTimer() {
		radioCounter.setText(audioSignal.getPlayingTime());
		final Handler handler = new Handler();
		// Cancelling the old Timer first ensures repeated service connections never leave two
		// tasks writing to radioCounter.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		TimerTask doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the Timer's own thread, so the view update is posted to a
				// Handler created on the calling thread. The null check covers the window after
				// onServiceDisconnected.
				handler.post(new Runnable() {
					public void run() {
						if (audioSignal != null) {
							radioCounter.setText(audioSignal.getPlayingTime());
						}
					}
				});
			}
		};
		// Zero initial delay, 1000 ms period.
		timer.schedule(doAsynchronousTask, 0, 1000);
	}

	public void StartMusic(View v) {
		audioSignal.play();
	}

	public void startOncall() {
		audioSignal.play();
	}

	/**
	 * Static, so it touches only the static views. It restores the idle Play layout and blanks the
	 * texts, with the counter set to "00:00".
	 */
	public static void stopchangeicon() {
		BtnPlay.setEnabled(true);
		BtnStop.setEnabled(false);
		BtnStop.setVisibility(View.INVISIBLE);
		BtnPlay.setVisibility(View.VISIBLE);
		artistName.setText("");
		trackName.setText("");
		radioCounter.setText("00:00");
		radioStatus.setText("");

	}

	/**
	 * Stops playback first, so resetMetadata reads the post-stop status. Then it restores the logo
	 * and removes the notification.
	 */
	public void StopMusic(View v) {
		audioSignal.stop();
		resetMetadata();
		UpdatetoLogo();
		audioSignal.exitNotification();
	}

	public void stopOncall() {

		audioSignal.stop();

	}

	public void UpdatetoLogo() {
		try {
			Bitmap bitlogo = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.logo);
			BitmapDrawable logo = new BitmapDrawable(bitlogo);

			ImageView playerImage = findViewById(R.id.MainPlayer);
			playerImage.setBackgroundDrawable(logo);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows the logo when there is no cover or both artist and track are empty. Otherwise it
	 * scales the cover into an 800x800 bitmap clipped to a circle. getArtist and getTrack are
	 * expected to be non-null, because equals is called on them.
	 */
	public void updateAlbum() {

		ImageView playerImage = findViewById(R.id.MainPlayer);

		String artist = audioSignal.getArtist();
		String track = audioSignal.getTrack();

		// Bringing in the cover art
		Bitmap albumCover = audioSignal.getAlbumCover();

		if (albumCover == null || ( artist.equals("") && track.equals("") ) ) {
			UpdatetoLogo();
		} else {

			// Fixed output size. Any cover is stretched to it, so a 300x300 image is scaled up 8/3
			// in each direction.
			int xdim = 800;
			int ydim = 800;
			Bitmap targetBitmap = Bitmap.createBitmap(xdim, ydim,
					Bitmap.Config.ARGB_8888);
			BitmapShader shader;
			shader = new BitmapShader(albumCover, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setShader(shader);
			Canvas c = new Canvas(targetBitmap);
			Path path = new Path();
			// Center (399.5, 399.5) and radius 400, which gives a circle filling the 800x800
			// square.
			path.addCircle(((float) xdim - 1) / 2, ((float) ydim - 1) / 2,
					(Math.min(((float) xdim), ((float) ydim)) / 2),
					Path.Direction.CCW);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			paint.setStyle(Paint.Style.STROKE);
			// The clip must be set before drawing. Pixels outside the circle stay transparent
			// because the ARGB_8888 bitmap starts cleared.
			c.clipPath(path);
			c.drawBitmap(albumCover, new Rect(0, 0, albumCover.getWidth(),
					albumCover.getHeight()) , new Rect(0, 0, xdim, ydim), null);
			
			BitmapDrawable d = new BitmapDrawable(targetBitmap);
			playerImage.setBackgroundDrawable(d);

			// The album name comes from the static LastFMCover.album rather than from the service.
			audioSignal.setAlbum(LastFMCover.album);

			audioSignal.getAlbum().length();

			audioSignal.getArtist().length();

		}

	}

	/**
	 * The artist view is always overwritten. The track is only written when it differs from what
	 * is shown.
	 */
	public void updateMetadata() {
		String artist = audioSignal.getArtist();
		artistName.setText(artist);

		String track = audioSignal.getTrack();
		String curTrack = trackName.getText().toString();

		// The track view is selected in MusicOn for marquee scrolling. Skipping identical text
		// avoids restarting the scroll on every broadcast.
		if (!track.equals(curTrack)) {

			trackName.setText(track);
		}
	}

	public void resetMetadata() {
		// The status is captured before audioSignal.resetMetadata() runs, so the label keeps the
		// status from before the reset.
		String status = audioSignal.getStatus();
		audioSignal.resetMetadata();

		artistName.setText("");
		trackName.setText("");
		radioCounter.setText("00:00");
		radioStatus.setText(status);
	}

	/**
	 * Tears down in an order that stops background work first: the FTP tick chain, then service,
	 * timer, observer, FTP connection, ad and call listener. Each step is guarded so a partly
	 * initialized activity can still be destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
        stopRepeatingTask();

		SharedPreferences pr = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = pr.edit();
		ed.putBoolean("first_time", false);
		ed.commit();
		// Playback survives closing the screen. The service is only stopped when it is idle.
		if (audioSignal != null && !audioSignal.isPlaying()
				&& !audioSignal.isPreparingStarted()) {
			audioSignal.stopService(bindIntent);
		}
		// A non-null bindIntent shows that onPostExecute attempted the bind, so unbinding is only
		// tried after that point.
		if (bindIntent != null) {
			unbindService(radioConnection);
		}
		if (timer != null) {
			timer.cancel();
		}
		if (mVolumeObserver != null) {
			getContentResolver().unregisterContentObserver(mVolumeObserver);
		}
		myFTPClient.ftpDisconnect();
		if (adView != null) {
			adView.destroy();
		}
		if (phoneMngr != null) {
			phoneMngr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

		// MainPlayer is an ImageView, not a ViewGroup, so unbindDrawables only clears its
		// background callback here.
		View mainView = findViewById(R.id.MainPlayer);
		unbindDrawables(mainView);
		Runtime.getRuntime().gc();
	}

	// releases drawable callbacks and child views recursively
	private void unbindDrawables(View view) {
		try {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			// Children are processed before removeAllViews. Otherwise getChildCount would already
			// be zero and their backgrounds would keep their callbacks.
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// life cycle
	@Override
	protected void onPause() {
		super.onPause();
		
		// The receiver is only registered between onResume and onPause, so broadcasts sent while
		// paused are missed. onResume and the service connection refresh the screen afterwards.
		activityVisible = false;
		if (radioUpdateReceiver != null) {
			unregisterReceiver(radioUpdateReceiver);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityVisible = true;
		if (radioUpdateReceiver == null) {
			// One receiver instance is reused across pause and resume cycles. One
			// unregisterReceiver removes all of the filters added below.
			radioUpdateReceiver = new RadioUpdateReceiver();
		}

		// Each action is registered through its own filter on the same receiver. Together they
		// cover every MODE_* action the receiver checks.
		registerReceiver(radioUpdateReceiver, new IntentFilter(AudioSignal.MODE_CREATED));
		registerReceiver(radioUpdateReceiver, new IntentFilter(AudioSignal.MODE_DESTROYED));
		registerReceiver(radioUpdateReceiver, new IntentFilter(AudioSignal.MODE_FIVE));
		registerReceiver(radioUpdateReceiver, new IntentFilter(AudioSignal.MODE_PREPARING));
		registerReceiver(radioUpdateReceiver, new IntentFilter(AudioSignal.MODE_PLAYING));
		registerReceiver(radioUpdateReceiver, new IntentFilter(AudioSignal.MODE_STOPPED));
		registerReceiver(radioUpdateReceiver, new IntentFilter(AudioSignal.MODE_TYPE_KNOWN));
		registerReceiver(radioUpdateReceiver, new IntentFilter(AudioSignal.MODE_ERROR));
		registerReceiver(radioUpdateReceiver, new IntentFilter(AudioSignal.MODE_COMPLETED));
		registerReceiver(radioUpdateReceiver, new IntentFilter(AudioSignal.MODE_NINE));
		registerReceiver(radioUpdateReceiver, new IntentFilter(AudioSignal.MODE_BUFFERING_START));
		registerReceiver(radioUpdateReceiver, new IntentFilter(AudioSignal.MODE_BUFFERING_END));
		registerReceiver(radioUpdateReceiver, new IntentFilter(AudioSignal.MODE_TITLE_CHANGED));
		registerReceiver(radioUpdateReceiver, new IntentFilter(AudioSignal.MODE_COVER_READY));

		// Resumes a stream that a ringing call interrupted. This assumes audioSignal is still
		// bound.
		if (audioOncall) {

			audioSignal.play();
			audioOncall = false;

		}

	}

	/**
	 * Runs on the main thread and maps each service action to a button layout. PREPARING, PLAYING
	 * and TYPE_KNOWN show Stop. DESTROYED, FIVE, STOPPED, ERROR, COMPLETED and NINE show Play.
	 * Most branches also refresh status, metadata and, when information.EnableLastFm is "yes", the
	 * cover.
	 */
	private class RadioUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// MODE_CREATED is matched only so that it falls through with no change.
			if (intent.getAction().equals(AudioSignal.MODE_CREATED)) {
			} else if (intent.getAction().equals(AudioSignal.MODE_DESTROYED)) {
				BtnPlay.setEnabled(true);
				BtnStop.setEnabled(false);
				BtnStop.setVisibility(View.INVISIBLE);
				BtnPlay.setVisibility(View.VISIBLE);
				UpdatetoLogo();
				updateMetadata();
				updateStatus();
				if (information.EnableLastFm.equals("yes")) {

					updateAlbum();

				} else {
					System.out.println("LastFm is not enable");
				}

			} else if (intent.getAction().equals(AudioSignal.MODE_FIVE)) {
				BtnPlay.setVisibility(View.VISIBLE);
				BtnPlay.setEnabled(true);
				BtnStop.setEnabled(false);
				BtnStop.setVisibility(View.INVISIBLE);
				updateStatus();
				updateMetadata();
				if (information.EnableLastFm.equals("yes")) {

					updateAlbum();

				} else {
					System.out.println("LastFm is not enable");
				}
			} else if (intent.getAction().equals(AudioSignal.MODE_PREPARING)) {

				BtnPlay.setVisibility(View.INVISIBLE);
				BtnPlay.setEnabled(false);
				BtnStop.setEnabled(true);
				BtnStop.setVisibility(View.VISIBLE);
				updateStatus();
				updateMetadata();
				if (information.EnableLastFm.equals("yes")) {

					updateAlbum();

				} else {
					System.out.println("LastFm is not enable");
				}
			} else if (intent.getAction().equals(AudioSignal.MODE_PLAYING)) {
				BtnPlay.setVisibility(View.INVISIBLE);
				BtnPlay.setEnabled(false);
				BtnStop.setEnabled(true);
				BtnStop.setVisibility(View.VISIBLE);
				updateStatus();
				updateMetadata();
				if (information.EnableLastFm.equals("yes")) {

					updateAlbum();

				} else {
					System.out.println("LastFm is not enable");
				}
				
			} else if (intent.getAction().equals(AudioSignal.MODE_STOPPED)) {
				BtnPlay.setEnabled(true);
				BtnStop.setVisibility(View.INVISIBLE);
				BtnStop.setEnabled(false);
				BtnPlay.setVisibility(View.VISIBLE);
				if (information.EnableLastFm.equals("yes")) {

					updateAlbum();

				} else {
					System.out.println("LastFm is not enable");
				}
				updateStatus();
				updateMetadata();
			} else if (intent.getAction().equals(AudioSignal.MODE_COVER_READY)) {
				if (information.EnableLastFm.equals("yes")) {

					updateAlbum();

				} else {
					System.out.println("LastFm is not enable");
				}
			} else if (intent.getAction().equals(AudioSignal.MODE_BUFFERING_START)) {
				updateStatus();
			} else if (intent.getAction().equals(AudioSignal.MODE_BUFFERING_END)) {
				updateStatus();
			} else if (intent.getAction().equals(AudioSignal.MODE_TYPE_KNOWN)) {

				// Both branches apply the same Stop layout and refreshes. The station type only
				// selects which branch runs.
				if (audioSignal.getCurrentStationType().equals(SIGNAL_AAC)) {
					BtnPlay.setEnabled(false);
					BtnPlay.setVisibility(View.INVISIBLE);
					BtnStop.setEnabled(true);
					BtnStop.setVisibility(View.VISIBLE);
					updateMetadata();
					if (information.EnableLastFm.equals("yes")) {

						updateAlbum();

					} else {
						System.out.println("LastFm is not enable");
					}
				} else {
					BtnPlay.setEnabled(false);
					BtnStop.setEnabled(true);
					BtnStop.setVisibility(View.VISIBLE);
					BtnPlay.setVisibility(View.INVISIBLE);
					updateMetadata();
					if (information.EnableLastFm.equals("yes")) {

						updateAlbum();

					} else {
						System.out.println("LastFm is not enable");
					}

				}
				updateStatus();

			} else if (intent.getAction().equals(AudioSignal.MODE_ERROR)) {

				BtnPlay.setEnabled(true);
				BtnPlay.setVisibility(View.VISIBLE);
				BtnStop.setEnabled(false);
				BtnStop.setVisibility(View.INVISIBLE);
				updateStatus();
				updateMetadata();
				if (information.EnableLastFm.equals("yes")) {

					updateAlbum();

				} else {
					System.out.println("LastFm is not enable");
				}
			} else if (intent.getAction().equals(AudioSignal.MODE_COMPLETED)) {
				BtnPlay.setEnabled(true);
				BtnStop.setVisibility(View.INVISIBLE);
				BtnStop.setEnabled(false);
				BtnPlay.setVisibility(View.VISIBLE);
				updateStatus();
				updateMetadata();
				if (information.EnableLastFm.equals("yes")) {

					updateAlbum();

				} else {
					System.out.println("LastFm is not enable");
				}
			} else if (intent.getAction().equals(AudioSignal.MODE_NINE)) {
				BtnPlay.setEnabled(true);
				BtnStop.setVisibility(View.INVISIBLE);
				BtnStop.setEnabled(false);
				BtnPlay.setVisibility(View.VISIBLE);
				updateStatus();
				updateMetadata();
			
			} else if (intent.getAction().equals(AudioSignal.MODE_TITLE_CHANGED)) {
			
				// A title change puts the logo back. The cover is only redrawn on a later state or
				// MODE_COVER_READY broadcast.
				updateMetadata();
				updateStatus();
				UpdatetoLogo();
	
			}
		}
	}

	/**
	 * Shows the station name and status from the service. Each setText has its own try, so a
	 * failure in one still lets the other update.
	 */
	public void updateStatus() {
		String status = audioSignal.getStatus();
		String title = audioSignal.StationName();
		try {
			radioName.setText(title);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			radioStatus.setText(status);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Its callbacks arrive on the main thread after onPostExecute returns, so MusicOn has already
	 * found the views when onServiceConnected refreshes them.
	 */
	private final ServiceConnection radioConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			audioSignal = ((AudioSignal.RadioBinder) service).getService();

			updateStatus();
			updateMetadata();
			if (information.EnableLastFm.equals("yes")) {

				updateAlbum();

			} else {
				System.out.println("LastFm is not enable");
			}
			// The play-time timer only starts once the service is available to read from.
			updatePlayTimer();

			audioSignal.showNotification();

			// Autoplay starts the stream as soon as the binding completes, with no user action
			// needed.
			if (information.EnableAutoplay.equals("yes")) {
				audioSignal.play();

			}
		}

		// Clears the shared reference so the timer task's null check stops it from reading the
		// service. The timer itself is cancelled too.
		public void onServiceDisconnected(ComponentName className) {
			audioSignal = null;
			timer.cancel();
		}
	};

	/**
	 * Loads data through XMLHelper off the main thread, then does all service binding and player
	 * setup on the main thread in onPostExecute.
	 */
	class PostAsync extends AsyncTask<Void, Void, Void> {

		ProgressDialog pd;

		XMLHelper helper;

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user waits until helper.get() returns.
			pd = ProgressDialog.show(MainActivity.this, "",
					"Conectando con el servidor...", true, false);
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			helper = new XMLHelper();
			helper.get();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();

			try {
				// bindIntent is kept in a field because onDestroy uses it both to decide whether
				// to unbind and to stop the service.
				bindIntent = new Intent(MainActivity.this, AudioSignal.class);
				bindService(bindIntent, radioConnection, Context.BIND_AUTO_CREATE);

			} catch (Exception e) {

			}

			phoneMngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			if (phoneMngr != null) {
				// Call-state listening starts after the bind request. A RINGING callback before
				// onServiceConnected would find audioSignal null.
				phoneMngr.listen(phoneStateListener,
						PhoneStateListener.LISTEN_CALL_STATE);
			}
					
			handler = new Handler();

			MusicOn();
		}
	}
	
 	/**
 	 * Declares onReceive on a PhoneStateListener. The method maps the headset plug "state" extra
 	 * to a label and shows it in a dialog.
 	 */
 	PhoneStateListener headphones = new PhoneStateListener() {
         public void onReceive(Context context, Intent intent) {
                 if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                         // 0 gives "out" and 1 gives "in". Any other value, including a missing
                         // extra, leaves "others".
                         int state = intent.getIntExtra("state", 4);
                         String mes = "others";
                         if (state == 0) {
                                 mes = "out";
                         } else if (state == 1) {
                                 mes = "in";
                         }
                         AlertDialog.Builder builder = new AlertDialog.Builder(context);
                         builder.setTitle("Headset broadcast");
                         builder.setMessage(mes);
                         builder.setPositiveButton("Okey-dokey", new
                         DialogInterface.OnClickListener() {
						
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                         dialog.dismiss();
                                 }
                         });
                         builder.create().show();
                 }
         }
	 };

	/**
	 * Pauses the stream while the phone rings. When the call ends or is answered, it clears the
	 * display and brings MainActivity back, and onResume then restarts playback.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {

			// IDLE and OFFHOOK do the same work, and only when a ringing call interrupted active
			// playback.
			case TelephonyManager.CALL_STATE_IDLE:
				if (audioOncall) {
					resetMetadata();
					UpdatetoLogo();
					Intent in = new Intent(getApplicationContext(),
							MainActivity.class);
					startActivity(in);
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:

				if (audioOncall) {
					resetMetadata();
					UpdatetoLogo();
					Intent in = new Intent(getApplicationContext(),
							MainActivity.class);
					startActivity(in);
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:

				// The playing state is recorded before stopping. Otherwise isPlaying would always
				// read false afterwards, and playback would never resume.
				audioOncall = audioSignal.isPlaying();
				stopOncall();
				break;

			default:
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	/**
	 * Builds a plain-text message from the station name, app name and information.Goplay, and lets
	 * the user choose the app to send it with.
	 */
	public void btnShare(View v) {
		String appName = getResources().getString(R.string.app_name);
		String stationName = information.RadioName;
		String appLink = information.Goplay;
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");	
		String shareBody = "I'm listening "+ stationName + " on "
				+ appName + " "+ appLink;
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}

	/**
	 * Asks for confirmation before exiting. Declining leaves everything running.
	 */
	public void Off() {
		audioOff = true;
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(information.RadioName);
		ad.setMessage(getResources().getString(R.string.exit_msj));

		ad.setCancelable(true);
		ad.setPositiveButton("Si", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// With a service, it removes the notification, stops playback, finishes and kills
				// the process, which also ends the service. Without a service, it only sends the
				// user to the home screen.
				if (audioSignal != null) {

					audioSignal.exitNotification();

					audioSignal.stop();
					audioOff = true;
					finish();
					int pid = android.os.Process.myPid();
					android.os.Process.killProcess(pid);

				} else {
					Intent i = new Intent(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_HOME);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
			}
		});

		ad.setNegativeButton("No", null);
		ad.show();
	}

	/**
	 * Opens information.Goplay with ACTION_VIEW, so the system picks whichever app handles that
	 * link.
	 */
	public void rate() {
	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
	            .parse(information.Goplay));
	    startActivity(intent);
	}

	/**
	 * Shares only the link, with the share_msj resource as the subject.
	 */
	public void share() {
	    String urlToShare = information.Goplay;
	    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    // Set the title
	    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_msj));
	    intent.putExtra(android.content.Intent.EXTRA_TEXT, urlToShare);
	    startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_via)));
	}
	
	
	     /**
	      * These button handlers each open a separate activity. The WvActivity variants pass the
	      * page to load under the "URL" extra.
	      */
	     public void btnTwitter(View v){
	    	 Intent twitter = new Intent(getApplicationContext(), TwActivity.class);
	         startActivity(twitter);    
	     }
	     public void btnAbout(View v){
	    	 Intent about = new Intent(getApplicationContext(), AboutActivity.class);
	         startActivity(about);    
	     }
	     public void btnFacebook(View v){
	    	 Intent facebook = new Intent(getApplicationContext(), FbActivity.class);
	         startActivity(facebook);    
	     }
	     public void btnWv1(View v){
	    	   Intent webInt = new Intent(getApplicationContext(), WvActivity.class);
	    	   webInt.putExtra("URL","https://www.instagram.com/radiostation/");
	    	   startActivity(webInt);
	     }
	     public void btnWv2(View v){
	    	   Intent webInt = new Intent(getApplicationContext(), WvActivity.class);
	    	   webInt.putExtra("URL","http://radio.example/whatsapp.php");
	    	   startActivity(webInt);
	     }
	     public void btnWv3(View v){
	    	   Intent webInt = new Intent(getApplicationContext(), WvActivity.class);
	    	   webInt.putExtra("URL","http://radio.example/whatsapp.php");
	    	   startActivity(webInt);
	     }
	     public void btnWv4(View v){
	    	   Intent webInt = new Intent(getApplicationContext(), WvActivity.class);
	    	   webInt.putExtra("URL","http://partner.example/");
	    	   startActivity(webInt);
	     }


}
