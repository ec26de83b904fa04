/*
 * A custom Android View draws an animated character scene on a black canvas and redraws itself
 * without pause, because every onDraw ends by calling invalidate. Settings come from a private
 * SharedPreferences file. The constructor registers the view as a listener and applies the current
 * values once, and each change sets view to true so that the next frame rebuilds every themed and
 * scaled bitmap from the single atlas backwhole. A touch turns the eyes toward the touched part of
 * the screen. A second tap within 800 ms picks a random effect, loads its sound into mp1 and
 * stamps doubletaptime, and onDraw runs that effect while the current time is within 1000 ms of
 * the stamp. onTouchEvent, onDraw and the preference setters share state only through the fields
 * below.
 */
package com.obdalio.pluffy;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.Calendar;
import java.util.Random;

/**
 * Sizes are known only once a canvas arrives, so the constructor decodes raw bitmaps and onDraw
 * scales them whenever view is true.
 */
public class Pluffy extends View implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Name of the preferences file that the constructor opens and listens to.
	 */
	public static String SHARED_PREFS_NAME = "wallpapersettings";

	/** star (or heart) bitmap drawn in the sky */
	public Bitmap star;
	private boolean filter = true;
	
	/**all bitmaps which is loaded as per the choice of theme!! */
	public Bitmap back, cap, towel, gogals, eye, bigeye, sleepingz,gadgets, bigback;
	
	/**All pluffy bitmaps */
	public Bitmap body, bigbody, bodyback, base, eyeglow, eyeclose, teethmouth, mouth, bigmouth, toungmouth, smilymouth, omouth, speakmouth, scary,backwhole;
	
	SurfaceHolder holder;

	/**
	 * True while the eye offsets are waiting to be cleared. onDraw zeroes tx, tx1 and ty once 1200
	 * ms have passed since time, then sets this false. ACTION_UP sets it again, and so does the
	 * idle branch of onDraw on every frame.
	 */
	boolean touching = true;

	/**
	 * The constructor replaces these defaults before any drawing by calling
	 * onSharedPreferenceChanged. onDraw compares them with fixed strings such as "Valentine
	 * Theme", "g1" or "c3", and any other value matches no branch.
	 */
	String theme = "Happy New Year"; 
	String gogal = "none";
	String caps = "Default";
	String towelstring = "Towel 1";
	String eyetype = "Natural";
	/** Cheking is double tap allow to user || default: allow is true **/
	boolean isallowdoubletap = true;
	/**
	 * Read from the canvas at the start of each frame. They stay 0 until the first onDraw, so a
	 * touch before then gives zero eye offsets.
	 */
	float height = 0, width = 0;
	/**
	 * actionnumber picks the mouth timing table in the speaking block (2, 3 or 8). speak then
	 * holds 0 for the neutral mouth, 1 for the talking mouth and 3 for the smile.
	 */
	int actionnumber = 0, speak = 0;

	/**
	 * onDraw overwrites timestart with the current time on every frame. timestop[0] is stamped at
	 * the double tap, so timestart minus timestop[0] is the time elapsed since the effect began.
	 * Only index 0 is read.
	 */
	long timestart = 0;
	long timestop[] = new long[10];

	/**
	 * view marks a pending bitmap rebuild. iseffectrun blocks new double taps while an effect is
	 * showing. doubletap marks that a first tap has been seen. drawtowel marks that the towel
	 * bitmap needs rebuilding. ismpallowplay lets playfunny start the sound once. issleep records
	 * whether the previous frame drew the sleeping pose.
	 */
	boolean view = true, iseffectrun = false, doubletap = false, istowel = true,
			drawtowel = true, drawtowel1 = false, inc = true,
			ismpallowplay = false, isspeak = false, speakoff = false,
			isgift = false, speakon = false, sleepingzdirection = false,
			isbouncetop = false, shakingz = true, allowsupereye = false,issleep=false;

	/**
	 * Counts 0, 2, 4 and up to 50, then back to 0, one step per frame. The scary effect switches
	 * the talking mouth on or off when this crosses 25.
	 */
	float incrementforblinking;

	/**
	 * s and ms are filled from Calendar on each frame and drive the blink timing.
	 */
	float s, m, h, ms;

	float tx = 0, // eye current translation
			ty = 0, tx1 = 0;

	/**
	 * A negative value moves the body, eyes, goggles and cap up. The jump effect takes it down to
	 * about minus height/5.
	 */
	float bouncyy = 0; // for jumping like bounce step

	float capy = 0; // vertical offset of the cap on the head
	/**
	 * sleepx sways the body, closed eyes, mouth, goggles and cap between 0 and about width/32
	 * while asleep. shakex jitters the Z sprites in steps of 3, between 0 and 12.
	 */
	float sleepx = 0, shakex = 0;

	boolean incforstaralpha = false;
	/**
	 * Time of the last touch event. It starts at 0, so with a nonzero sleep time the character is
	 * drawn asleep from the first frame until the first touch.
	 */
	long time = 0; // for sleeping// because after some time body posture will
					// be changed.

	long doubletouchlong = 0;
	/**
	 * Moment the current effect started. Each effect branch in onDraw runs only while now minus
	 * this is 1000 ms or less.
	 */
	long doubletaptime = 0;

	/**
	 * Star alpha. It rises by 5 up to 250, then falls by 10 down to 10, and the cycle repeats.
	 */
	int alpha = 0;
	Random r = new Random();
	/**
	 * Holds the sound of the current effect. Each accepted double tap releases it and replaces it
	 * with a new player.
	 */
	MediaPlayer mp1;

	Context con;
	/**
	 * 0 means no effect and 1 to 7 is the effect chosen on a double tap. Values 3 and 7 are
	 * rewritten to 2, so that those effects go through the talking mouth logic.
	 */
	int doubletapaction = 0;

	/**
	 * starmonitory and starmonitory1 are vertical offsets of two copies of the star field, reset
	 * to 0 and minus height on each rebuild so the copies sit one screen apart. sx and sy position
	 * the scary sprite. sleepingtime is the idle time in ms before sleep begins, and 0 turns
	 * sleeping off.
	 */
	float starmonitory = 0, starmonitory1 = 0, sx = 0, sy = 0, sleepingtime = 0;
	/**
	 * Position of the drifting Z sprites. zalpha is their alpha and rises by 1 per frame.
	 */
	float szx = 0;
	float szy = 0;
	float zalpha = 0;

	/**
	 * Horizontal cap position. For c1, c2 and c4 it is set after the cap is drawn, so each frame
	 * uses the value from the previous frame.
	 */
	float capx = 0;

	/**
	 * Loads the default sound, subscribes to preference changes, applies the saved settings and
	 * decodes the unscaled character bitmaps. Scaling waits for onDraw.
	 */
	public Pluffy(Context context) {
		super(context);

		// A player exists from the start, because onDraw calls mp1.isPlaying on every frame before
		// any tap has happened.
		mp1 = MediaPlayer.create(context, R.raw.funny);
		con = context;

		final SharedPreferences mPrefs = con.getSharedPreferences(
				Pluffy.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		mPrefs.registerOnSharedPreferenceChangeListener(this);

		// A null key runs every setter, so all saved settings are applied at once.
		onSharedPreferenceChanged(mPrefs, null);

		// body and bigbody decode the same image. bigbody stays a clean copy that the idle branch
		// of onDraw rebuilds body from after an effect.
		body = BitmapFactory.decodeResource(getResources(), R.drawable.body);
		bigbody = BitmapFactory.decodeResource(getResources(), R.drawable.body);
		bodyback = BitmapFactory.decodeResource(getResources(),
				R.drawable.bodyback);
		base = BitmapFactory.decodeResource(getResources(), R.drawable.base);
		eyeglow = BitmapFactory.decodeResource(getResources(),
				R.drawable.eyeglow);
		eyeclose = BitmapFactory.decodeResource(getResources(),
				R.drawable.closeeye);
		teethmouth = BitmapFactory.decodeResource(getResources(),
				R.drawable.teethmouth);

		// bigmouth is likewise the neutral mouth that mouth is rebuilt from whenever an effect or
		// a speaking phase ends.
		mouth = BitmapFactory.decodeResource(getResources(), R.drawable.mouth);
		bigmouth = BitmapFactory.decodeResource(getResources(), R.drawable.mouth);
		toungmouth = BitmapFactory.decodeResource(getResources(),
				R.drawable.toungue);
		smilymouth = BitmapFactory.decodeResource(getResources(),
				R.drawable.smilymouth);
		omouth = BitmapFactory.decodeResource(getResources(),
				R.drawable.openmouth);
		speakmouth = BitmapFactory.decodeResource(getResources(),
				R.drawable.speakmouth);
		scary = BitmapFactory.decodeResource(getResources(), R.drawable.bhoot);
		
		backwhole = BitmapFactory.decodeResource(getResources(),
				R.drawable.wholeback);

	}

	@Override
	public boolean onTouchEvent(MotionEvent touchevent) {
		// Every touch action, move included, resets the idle clock. This wakes a sleeping
		// character and restarts the 1200 ms eye reset.
		time = System.currentTimeMillis();
		// The screen is split into thirds. With a width of 1080, an x below 360 gives tx = -27, an
		// x above 720 gives +27, and anything between gives 0. Both eyes take the same offset.
		if (touchevent.getX() < (width / 3)) {
			// left
			tx = -(width / 40);
			tx1 = tx;
		} else if (touchevent.getX() > (width / 1.5)) {
			tx = (width / 40);
			tx1 = tx;
		}

		else {
			tx = 0;
			tx1 = tx;
		}

		if (touchevent.getY() < (height / 3)) {

			// The vertical offset is also derived from width, so on a 1080-wide screen a touch in
			// the top third gives ty = -27 whatever the height.
			ty = -(width / 40);
		} else if (touchevent.getY() > (height / 1.5)) {

			ty = width / 40;
		} else
			ty = 0;

		if (touchevent.getAction() == MotionEvent.ACTION_UP)
			touching = true;

		// Only ACTION_DOWN counts, and only while no effect is running and double taps are allowed
		// in the settings. The first down stores its time. The next down either triggers an effect
		// within 800 ms or is dropped, and both cases disarm, so a slow second tap does not start
		// a new pair.
		if (touchevent.getAction() == MotionEvent.ACTION_DOWN && !iseffectrun
				&& isallowdoubletap) {

			if (!doubletap) {
				doubletouchlong = System.currentTimeMillis();
				doubletap = true;
			} else {
				if ((System.currentTimeMillis() - doubletouchlong) <= 800) {

					// nextInt(8) gives 0 to 7, and the loop rerolls 0, so each of the effects 1 to
					// 7 is equally likely.
					doubletapaction = r.nextInt(8);

					while (doubletapaction == 0) {
						doubletapaction = r.nextInt(8);
					}
					// Each action below makes a new player, so the old one is freed first.
					mp1.release();

					// Each case loads its own sound and sets the timers or positions its animation
					// needs. Case 3 becomes 2 with actionnumber 3, so it uses the longer talking
					// timetable. Case 7 keeps 7 until the first frame, where onDraw turns it into
					// 2 with actionnumber 8 for the smile.
					if (doubletapaction == 1) {
						timestart = System.currentTimeMillis();
						mp1 = MediaPlayer.create(con, R.raw.funny);

					} else if (doubletapaction == 2) {
						actionnumber = 2;

						timestop[0] = System.currentTimeMillis();
						mp1 = MediaPlayer.create(con, R.raw.ilikeyou);
					} else if (doubletapaction == 3) {
						actionnumber = 3;
						doubletapaction = 2;
						timestart = System.currentTimeMillis();
						timestop[0] = System.currentTimeMillis();
						mp1 = MediaPlayer.create(con, R.raw.talkilike);
						doubletapaction = 2;
					} else if (doubletapaction == 4) {
						mp1 = MediaPlayer.create(con, R.raw.angry);

					} else if (doubletapaction == 5) {
						timestart = System.currentTimeMillis();
						// Starts the scary sprite at the bottom edge, from where onDraw moves it
						// up.
						sy = height;
						mp1 = MediaPlayer.create(con, R.raw.scray);

					} else if (doubletapaction == 6) {
						timestart = System.currentTimeMillis();
						// The jump always starts from rest.
						bouncyy = 0;
						mp1 = MediaPlayer.create(con, R.raw.jump);

					} else if (doubletapaction == 7) {

						timestart = System.currentTimeMillis();
						timestop[0] = System.currentTimeMillis();
						actionnumber = 8;
						allowsupereye = true;
						mp1 = MediaPlayer.create(con, R.raw.smile);

					}
					// Arms playfunny so that the new sound starts on the first frame of the effect
					// and only then.
					ismpallowplay = true;
					// Opens the 1000 ms window in which onDraw runs the chosen effect.
					doubletaptime = System.currentTimeMillis();
				}
				doubletap = false;
			}
		}

		return super.onTouchEvent(touchevent);

	}

	/**
	 * Runs each frame in this order: an optional bitmap rebuild, then drawing back to front
	 * (background, base, towel, body, eyes or sleep pose, mouth, gadgets), then effect updates,
	 * goggles, cap, stars, and animation counters for the next frame.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint paint = new Paint();
		Paint starpaint = new Paint();
		Paint starpaint1 = new Paint();
		
		canvas.drawColor(Color.BLACK);

		try {

			// Read on every frame, so the other methods always use the latest canvas size.
			height = canvas.getHeight();
			width = canvas.getWidth();

			Calendar cal = Calendar.getInstance();
			s = cal.get(Calendar.SECOND);
			ms = cal.get(Calendar.MILLISECOND);

			starpaint.setAlpha(alpha);
			starpaint1.setAlpha(-alpha);

			Paint sleepingzpaint = new Paint();

			sleepingzpaint.setAlpha((int) zalpha);

			// Overwrites whatever onTouchEvent stored. Here it serves only as the current time for
			// the talking timetable.
			timestart = System.currentTimeMillis();

			if (canvas != null) {

				// A rebuild runs on the first frame and after each preference change, and view is
				// cleared again at the end of the block.
				if (view) {

					// Puts the two star copies one screen height apart again.
					starmonitory = 0;
					starmonitory1 = -height;
				
					 // backwhole is forced to 1000x1000 so every crop rectangle below uses that
					 // fixed space. Each createBitmap(backwhole, x, y, w, h) must keep x+w and y+h
					 // within 1000. For example, the eye crops at x 880 with width 120 end exactly
					 // on the right edge. The last argument of createScaledBitmap is the filter
					 // flag, and filter is always true.
					 backwhole = Bitmap.createScaledBitmap(backwhole, 1000,1000, filter);

				
					// The Valentine theme uses a heart instead of a star, and every other theme
					// uses the star.
					if (theme.equals("Valentine Theme")) {
						star = BitmapFactory.decodeResource(getResources(),
								R.drawable.heart);

					} else {
						star = BitmapFactory.decodeResource(getResources(),
								R.drawable.star);
					}

					// The theme chooses the atlas crops for back and gadgets, and any unknown
					// theme falls through to the last branch. back is stretched to a height by
					// height square, so on a 1920-high screen it is 1920 by 1920 and is drawn
					// shifted left by 384.
					if (theme.equals("Happy New Year")) {
					
						back = Bitmap.createBitmap(backwhole, 200, 0, 200, 200);
						back = Bitmap.createScaledBitmap(back, (int)height,(int)height, filter);
						
						gadgets = BitmapFactory.decodeResource(getResources(),
								R.drawable.blankgadget);
						gadgets = Bitmap.createScaledBitmap(gadgets,
								(int) width, (int) (width / 1.9), filter);

					} else if (theme
							.equals("Valentine Theme")) {
						
						back = Bitmap.createBitmap(backwhole, 400, 0, 200, 200);
						back = Bitmap.createScaledBitmap(back, (int) height,(int)height, filter);
					

						// The height keeps the 298 by 130 crop's aspect ratio. On a width of 1080
						// the gadget becomes 800 by 348.
						gadgets =  Bitmap.createBitmap(backwhole, 0, 870, 298, 130);
						gadgets = Bitmap.createScaledBitmap(
								gadgets,
								(int) (width / 1.35),
								(int) ((width / 1.35) / 2.293), filter);

						// Three themes force their own cap over the saved cap preference, so the
						// chosen cap matters only for other themes.
						caps = "c4";

					} else if (theme.equals("Christmas Theme")) {
						
						back = Bitmap.createBitmap(backwhole, 725, 625, 270, 370);
						back = Bitmap.createScaledBitmap(back, (int) height,(int)height, filter);

						gadgets = Bitmap.createBitmap(backwhole, 300, 650,10,10);
						gadgets = Bitmap.createScaledBitmap(
								gadgets,
								(int) (width / 1.35),
								(int) ((width / 1.35) / 1.9), filter);
						caps = "c2";
					} else if (theme
							.equals("Birthday Theme")) {
						
						back = Bitmap.createBitmap(backwhole, 400, 450, 150, 150);
						back = Bitmap.createScaledBitmap(back, (int) height,(int)height, filter);

						gadgets = Bitmap.createBitmap(backwhole, 400, 772, 200, 184);
						gadgets = Bitmap.createScaledBitmap(gadgets, (int) (width / 1.5), (int) ((width/1.98)) , filter);
						caps = "c3";

					} else {

						back = Bitmap.createBitmap(backwhole, 0, 0, 200, 200);
						back = Bitmap.createScaledBitmap(back, (int) height,(int)height, filter);
						
						gadgets = BitmapFactory.decodeResource(getResources(),
								R.drawable.blankgadget);
						gadgets = Bitmap.createScaledBitmap(gadgets,
								(int) width, (int) (width / 1.9), filter);

					}
					
					

					// Four eye colours sit one under another in one column of the atlas. Only
					// these four values replace eye.
					if (eyetype.equals("Natural")) {
					
						eye = Bitmap.createBitmap(backwhole, 880, 0, 120, 122);

					} else if (eyetype.equals("Red")) {
					
					eye = Bitmap.createBitmap(backwhole, 880, 122, 120, 122);
					
					} else if (eyetype.equals("Pink")) {
						eye = Bitmap.createBitmap(backwhole, 880, 240, 120, 122);
						
					}else if (eyetype.equals("Brown")) {
						eye = Bitmap.createBitmap(backwhole, 880, 362, 120, 122);
						
					}
					
					// One Z sprite is reused for all three drifting Z's.
					sleepingz = Bitmap.createBitmap(backwhole, 288, 432, 80, 80);
				
					// On a width of 1080 the goggles become 771 by 334. Any value other than g1 to
					// g4 leaves gogals unbuilt, and the draw chain further down tests the same
					// four values, so nothing is drawn.
					if(gogal.equals("g1")){
						gogals = Bitmap.createBitmap(backwhole, 600, 200, 242, 97);
						gogals = Bitmap.createScaledBitmap(gogals, (int)(width/1.4), (int)((width/1.3)/2.48484), filter);

					}else if(gogal.equals("g2")){
						gogals = Bitmap.createBitmap(backwhole, 600, 297, 242, 97);
					gogals = Bitmap.createScaledBitmap(gogals, (int)(width/1.4), (int)((width/1.3)/2.48484), filter);

					}else if(gogal.equals("g3")){
						gogals = Bitmap.createBitmap(backwhole, 600, 394, 242, 97);
						gogals = Bitmap.createScaledBitmap(gogals, (int)(width/1.4), (int)((width/1.3)/2.48484), filter);

					}else if(gogal.equals("g4")){
						gogals = Bitmap.createBitmap(backwhole, 600, 491, 242, 97);
					gogals = Bitmap.createScaledBitmap(gogals, (int)(width/1.4), (int)((width/1.3)/2.48484), filter);

					}
					
					// Cap crops. Any value other than c1 to c4, such as none, builds no cap, and
					// the draw steps below skip it.
					if(caps.equals("c1")){
					cap = Bitmap.createBitmap(backwhole, 0, 200, 288, 232);
					cap = Bitmap.createScaledBitmap(cap, (int)(width/1.2), (int)((width/1.2)/1.24137), filter);

					}else if(caps.equals("c2")){
						cap = Bitmap.createBitmap(backwhole, 0, 432, 288, 232);
						cap = Bitmap.createScaledBitmap(cap, (int)(width/1.15), (int)((width/1.3)/1.24137), filter);

					}else if(caps.equals("c3")){
						cap = Bitmap.createBitmap(backwhole, 0, 660, 288, 200);
					cap = Bitmap.createScaledBitmap(cap, (int)(width/1.05), (int)((width/1.3)/1.24137), filter);

					}else if(caps.equals("c4")){
						cap = Bitmap.createBitmap(backwhole, 288, 200, 288, 232);
						cap = Bitmap.createScaledBitmap(cap, (int)(width/1.15), (int)((width/1.3)/1.24137), filter);

					}
					
					
					
					
					// bigback keeps a copy of the themed background, and the angry effect rescales
					// it into back.
					bigback = Bitmap.createScaledBitmap(back, (int)height,(int)height, filter);
					// On a width of 1080, body and bigbody become 900 by 900. Each rebuild scales
					// from the previously scaled bitmap.
					body = Bitmap.createScaledBitmap(body, (int)(width/1.2),(int)(width/1.2), filter);
					bigbody = Bitmap.createScaledBitmap(bigbody, (int)(width/1.2),(int)(width/1.2), filter);
							bodyback = Bitmap.createScaledBitmap(bodyback, (int)(width/1.15),(int)((width/1.15)/2.46341), filter);
					base = Bitmap.createScaledBitmap(base, (int)(width/1.3333),(int)((width/1.3333)/1.87878), filter);
					// The eye becomes width/9, which is 120 on a width of 1080. bigeye is made
					// from this already scaled eye at width/5.
					eye = Bitmap.createScaledBitmap(eye, (int)((width/9.0f)),(int)((width/9.0f)), filter);
					bigeye = Bitmap.createScaledBitmap(eye, (int)((width/5.0f)),(int)(((width/5.0f))), filter);
					eyeglow = Bitmap.createScaledBitmap(eyeglow, (int)((width/5.0f)),(int)((width/5.0f)), filter);
					// On a width of 1080 the closed eyes become 905 by 337.
					eyeclose = Bitmap.createScaledBitmap(eyeclose, (int)(((width/3.2)*2.6829)),(int)(width/3.2), filter);
					star = Bitmap.createScaledBitmap(star, (int)((width/17.0f)),(int)(((width/17.0f))), filter);
					mouth = Bitmap.createScaledBitmap(mouth, (int)((width/3.0f)),(int)((width/3.0f)/1.31), filter);
					omouth = Bitmap.createScaledBitmap(omouth, (int)((width/3.0f)),(int)(((width/3.0f)/1.31)), filter);
					bigmouth	 = Bitmap.createScaledBitmap(bigmouth, (int)((width/3.0f)),(int)(((width/3.0f)/1.31)), filter);
					teethmouth	 = Bitmap.createScaledBitmap(teethmouth, (int)((width/2.0f)),(int)(((width/2.0f)/1.7)), filter);
					toungmouth	 = Bitmap.createScaledBitmap(toungmouth, (int)((width/3.0f)),(int)(((width/3.0f)/1.31)), filter);
					smilymouth	 = Bitmap.createScaledBitmap(smilymouth, (int)((width/3.0f)),(int)(((width/3.0f)/1.3)), filter);
					scary	 = Bitmap.createScaledBitmap(scary, (int)((width/2.0f)),(int)(((width/2.0f))), filter);
					sleepingz	 = Bitmap.createScaledBitmap(sleepingz, (int)((width/8.0f)),(int)(((width/8.0f))), filter);
					// Replaces the mouth scaled a few lines above with a fresh copy of the neutral
					// mouth.
					mouth		 = Bitmap.createScaledBitmap(bigmouth, (int)((width/3.0f)),(int)(((width/3.0f)/1.31)), filter);

					Log.e("", "View is Done");

					// Ends the rebuild until a preference changes again.
					view = false;

				}

				// Drawing order decides what overlaps: each later bitmap is drawn on top of the
				// earlier ones.
				canvas.drawBitmap(back, -(height / 5), 0, paint);

				canvas.drawBitmap(base, (int) (width / 9.0f),
						(int) (height / 1.7), paint);

				// The towel is rebuilt only after a towel setting changes. The image is fitted to
				// 300 by 160, and its top half (Towel 1) or bottom half (Towel 2) is cropped at
				// 300 by 80, then stretched to full width. On a width of 1080 that is 1080 by 308.
				if (drawtowel) {

					if (towelstring.equals("Towel 1")) {
						towel = BitmapFactory.decodeResource(getResources(),
								R.drawable.towel1);
						towel = Bitmap.createScaledBitmap(towel, 300, 160, filter);
						towel = Bitmap.createBitmap(towel, 0, 0, 300, 80);

						towel = Bitmap.createScaledBitmap(towel, (int) width,(int) (width / 3.5) , filter);

					} else if (towelstring
							.equals("Towel 2")) {
						towel = BitmapFactory.decodeResource(getResources(),
								R.drawable.towel1);
						towel = Bitmap.createScaledBitmap(towel, 300, 160, filter);
						towel = Bitmap.createBitmap(towel, 0, 80, 300, 80);
						towel = Bitmap.createScaledBitmap(towel, (int) width,(int) (width / 3.5) , filter);
					}

					drawtowel = false;

				}
				// drawtowel1 follows the towel on/off preference, and a towel name of none also
				// hides it.
				if (drawtowel1) {
					if (!towelstring
							.equals("none"))
						canvas.drawBitmap(towel, 0, (int) (height / 1.6), paint);
				}

				// Centres the body: the left edge is width/12, which is 90 on a width of 1080,
				// plus the sleep sway and the jump offset.
				canvas.drawBitmap(body, (int) (width / 2.0f - (width / 1.2) / 2)
						+ sleepx, (int) (height / 2.0f - (width / 1.2) / 2)
						+ bouncyy, paint);
				// The c3 and c1 caps set their offsets before drawing, whereas c1, c2 and c4 set
				// capx after drawing.
				if (caps.equals("c3")) {

					capx = width / 35;
					capy = width/10;

				}

				if (caps.equals("c1")) {

					capy = width/10;
				}
				
				/** Blink: the eyes are closed during the first 200 ms of
				 * every second that is a multiple of 6. */ 
				if (s % 6 == 0 && ms < 200) {
					// During an effect the blink window draws no eyes at all, because the branch
					// below is skipped too.
					if (!iseffectrun) {
						canvas.drawBitmap(eyeclose, (int) (width / 15.0f),
								(int) (height / 3.0f), paint);
						speakoff = false;
					}

				} 
				
				else if(!issleep){

					// issleep still holds the previous frame's result here, so the open eyes come
					// back one frame after waking.
					canvas.drawBitmap(
							bodyback,
							(int) (width / 2 - ((width / 1.005) / 2.25)),
							(int) (height / 2 - ((height) / 5.5)) + bouncyy,
							paint);

					/**
					 * Drawing eyes on the canvas. The eyes are shifted by
					 * tx, tx1 and ty so they look towards the touched side.
					 */

					canvas.drawBitmap(eye,
							(int) (width / 3.2555) + tx,
							(int) (height / 2.58) + bouncyy + ty, paint);

					canvas.drawBitmap(eye,
							(int) (width / 1.685) + tx1,
							(int) (height / 2.58) + bouncyy + ty, paint);

					// The glow sprites ignore tx and ty and stay put while the eye bitmaps shift.
					canvas.drawBitmap(eyeglow, (int) (width / 3.8),
							(int) (height / 2.7) + bouncyy, paint);

					canvas.drawBitmap(eyeglow, (int) (width / 1.78),
							(int) (height / 2.7) + bouncyy, paint);
					
					}
				
				// sleeping
				
				
				if(sleepingtime!=0){
					// Sleep begins once more than sleepingtime ms have passed since the last
					// touch. For example, with 5000 the character falls asleep after 5 s without a
					// touch.
					if(System.currentTimeMillis()-time>sleepingtime){
						// Three Z's are drawn in a diagonal that leans right or left depending on
						// sleepingzdirection, and neighbouring Z's jitter in opposite directions.
						if(!sleepingzdirection){
							canvas.drawBitmap(sleepingz, 0+szx + shakex, 0+szy, sleepingzpaint);
						canvas.drawBitmap(sleepingz, 50+szx - shakex, 80+szy, sleepingzpaint);
						canvas.drawBitmap(sleepingz, 100+szx + shakex, 160+szy, sleepingzpaint);
				}
						else{
					
						canvas.drawBitmap(sleepingz, 0+szx - shakex, 0+szy, sleepingzpaint);
						canvas.drawBitmap(sleepingz, -50+szx + shakex, 80+szy, sleepingzpaint);
						canvas.drawBitmap(sleepingz, -100+szx - shakex, 160+szy, sleepingzpaint);
				}
					

					canvas.drawBitmap(eyeclose, (int) (width / 15.0f)+sleepx,
							(int) (height / 3.0f), paint);
					
					// shakex goes 0, 3, 6, 9, 12 and then back down to 0.
					if(shakingz){
						if(shakex<10)
						shakex+=3;
						else
							shakingz=false;
					}
					else{
						if(shakex>0)
						shakex-=3;
						else
							shakingz=true;
					}
	
				
					// The sway step is width/960. On a width of 1080 that is 1.125 px per frame,
					// up to 33.75, so each direction takes about 30 frames.
					if(inc){
						if(sleepx<width/32){
						sleepx+=(width/480)/2;
						
						
						}
						else{
							inc=false;
					
						}
					}
					else{
						if(sleepx>0)
						sleepx-=(width/480)/2;
						else
							inc=true;
							
					}
					
						// The eye test in the next frame reads this.
						issleep=true;
		
					
					}
					
					else{
						sleepx=0;
					
						issleep=false;
					}
				
				}
				
				else{
					
					
					issleep=false;
				}
				
				//end sleeping

				canvas.drawBitmap(mouth, ((width / 2) - mouth.getWidth() / 2)
						+ sleepx, (int)(height / 2) + bouncyy, paint);

				// The gadget overlay sits at height/1.6, the same height as the towel, and is
				// drawn after it.
				canvas.drawBitmap(gadgets, 0, (int) (height / 1.6), paint);

				if (touching && (System.currentTimeMillis() - time) >= 1200) {
					touching = false; // reset the eye offsets 1.2 seconds after a touch
					tx = 0;
					tx1 = 0;
					ty = 0;

				}

				Log.d("", "bouncy y = " + bouncyy);

				// Each effect branch runs only inside the 1000 ms window and for its own action
				// number. Once the window closes, the last branch restores the neutral pose on
				// every frame.
				if (((System.currentTimeMillis() - doubletaptime) <= 1000 && doubletapaction == 2)) {

					isspeak = true;
					iseffectrun = true;
					// Starts the sound on the first frame only, because playfunny clears its flag.
					playfunny();

				} else if ((System.currentTimeMillis() - doubletaptime) <= 1000
						&& doubletapaction == 1) {

					// For the tongue effect the two eyes shift width/20 in opposite directions and
					// 2 px up for the whole window.
					mouth = Bitmap.createScaledBitmap(toungmouth, (int) (width / 3.0f),(int)((width / 3.0f)/1.31), filter);
					tx = (width / 20.0f);
					tx1 = -(width / 20.0f);
					ty = -2;

					iseffectrun = true;
					playfunny();
				} else if ((System.currentTimeMillis() - doubletaptime) <= 1000
						&& doubletapaction == 4) {

					// For the angry effect the teeth mouth replaces the neutral one. body and back
					// are each rebuilt at their current sizes.
					mouth = Bitmap.createScaledBitmap(teethmouth, teethmouth.getWidth(),teethmouth.getHeight(), filter);
					
					body = Bitmap.createScaledBitmap(body, body.getWidth(),body.getHeight(), filter);
					back = Bitmap.createScaledBitmap(bigback, back.getWidth(),back.getHeight(), filter);
					
					iseffectrun = true;
					playfunny();

				}

				else if ((System.currentTimeMillis() - doubletaptime) <= 1000
						&& doubletapaction == 5) {

					// The scary sprite moves width/80 right and width/22 up per frame. On a width
					// of 1080 that is 13.5 and about 49 px. Once it is fully above the top it
					// restarts at the bottom left.
					canvas.drawBitmap(scary, 0 + sx, 0 + sy, paint);

					sx += width / 80.0f;
					sy -= width / 22.0f;

					if (sy < -(scary.getHeight())) {
						sx = 0;
						sy = height;
					}

					iseffectrun = true;
					playfunny();

				} else if ((System.currentTimeMillis() - doubletaptime) <= 1000
						&& doubletapaction == 6) {

					mouth = Bitmap.createScaledBitmap(omouth, omouth.getWidth(),omouth.getHeight(), filter);
					
					// The jump rises width/50 per frame until bouncyy reaches minus height/5, then
					// falls back past 0. At that point it snaps to 0 and clears the action before
					// the window ends. On 1080 by 1920 the step is 21.6 and the top of -384 is
					// passed after 18 frames.
					if (!isbouncetop) {
						if (bouncyy <= -(height / 5.0f)) {

							isbouncetop = true;

						} else {
							bouncyy -= width / 50.0f;

						}

					} else {
						if (bouncyy <= 0) {

							bouncyy += width/50.0f;

						} else {
							bouncyy = 0;
							doubletapaction = 0;
							isbouncetop = false;
						}
					}

					iseffectrun = true;
					playfunny();

				}

				
				else if ((System.currentTimeMillis() - doubletaptime) <= 1000
						&& doubletapaction == 7) {

					// The smile effect hands over to the talking branch on its first frame, where
					// actionnumber 8 selects the smile mouth.
					iseffectrun = true;
					doubletapaction=2;
					playfunny();
					

				} else {
					// The idle state runs on every frame outside an effect. It zeroes the jump,
					// restarts the scary sprite at the bottom, restores mouth and body from their
					// clean copies and clears iseffectrun so that double taps are accepted again.
					bouncyy = 0;
				
					
					allowsupereye = false;
					touching = true;
					sx = 0;
					sy = height;
					mouth = Bitmap.createScaledBitmap(bigmouth, (int) (width / 3.0f),(int)((width / 3.0f)/1.31), filter);
					body = Bitmap.createScaledBitmap(bigbody, bigbody.getWidth(),bigbody.getHeight(), filter);
					
					iseffectrun = false;
					isspeak = false;
				}

				// While the scary sound plays, the mouth switches between talking and neutral as
				// incrementforblinking crosses 25.
				if (mp1.isPlaying() && doubletapaction == 5) {
					if (speakoff) {
						mouth = Bitmap.createScaledBitmap(speakmouth, (int) (width / 2.7),(int)((width / 3.0f)/1.31), filter);
						if (incrementforblinking <= 25)
							speakoff = false;
					} else {
						mouth = Bitmap.createScaledBitmap(bigmouth, (int) (width / 3.0f),(int)((width / 3.0f)/1.31), filter);
						if (incrementforblinking > 25)
							speakoff = true;
					}
				}
				// Whatever an effect set, the mouth returns to neutral once no sound is playing.
				if (!mp1.isPlaying()) {
							mouth = Bitmap.createScaledBitmap(bigmouth, (int) (width / 3.0f),(int)((width / 3.0f)/1.31), filter);
				}
				
				
				
				// The Z's drift width/240 per frame sideways and upward, which is 4.5 px on a
				// width of 1080.
				if (sleepingzdirection) {
					szx += width / 240.0f;
					
				} else {
					szx -= width / 240.0f;
				}
				
				szy -= width / 240.0f;

				// zalpha moves in whole steps of 1, so the exact comparison with 255 does hit and
				// wraps it to 0.
				zalpha += 1;
				if (zalpha == 255) {
					zalpha = 0;
				}
			

				// Once the Z's rise width/3 above the top, they restart at height/3 and width/2
				// with a new random direction and zero alpha.
				if (szy < (-((width / 3)))) {
					
					szy = height / 3;
					szx = width / 2;

					zalpha = 0;

					 sleepingzdirection= r.nextBoolean();
				

				}
				
				
				// The goggles follow the sleep sway and the jump. g2 sits slightly further right
				// than the others.
				if(gogal.equals("g1")){
					canvas.drawBitmap(gogals,(int) ((width/6.989))+sleepx, (int)(height/2.9)+bouncyy, paint);
	
				}
				else if(gogal.equals("g2")){
					canvas.drawBitmap(gogals,(int) ((width/6.4666))+sleepx, (int)(height/2.9)+bouncyy, paint);
	
				}
				else if(gogal.equals("g3")){
					
					canvas.drawBitmap(gogals,(int) ((width/6.989))+sleepx, (int)(height/2.9)+bouncyy, paint);
				}
				
				
				else if(gogal.equals("g4")){
							canvas.drawBitmap(gogals,(int) ((width/6.989))+sleepx, (int)(height/2.9)+bouncyy, paint);
				}
				
				
				// c1 and c3 are lifted by capy. c3 sets capx before drawing and then resets it to
				// 0, so c3 is always drawn at width/35.
				if(caps.equals("c1")){
					canvas.drawBitmap(cap, capx+sleepx,(int)(height/9.4)-capy+bouncyy, paint);
					capx = width / 12;
				
				
				}
		
				else if(caps.equals("c2")){
					canvas.drawBitmap(cap, capx+sleepx,(int)((height/9.4))+bouncyy, paint);
					
					capx = width / 17;
					
				}
				
				if(caps.equals("c3")){
					canvas.drawBitmap(cap, capx+sleepx,(int)(height/9.4)-capy+bouncyy, paint);
					capx=0;
				}
			
				if(caps.equals("c4")){
					canvas.drawBitmap(cap, capx+sleepx,(int)((height/9.4))+bouncyy, paint);
					
					capx = width / 17;
					
				}
					
				

				// This runs while the talking sound plays, even after the 1000 ms window. Counting
				// from the tap, action 2 opens the mouth at 300 to 500 ms and 800 to 1100 ms,
				// action 3 has four windows up to 3200 ms, and action 8 always smiles. For
				// example, 450 ms after the tap action 2 gives speak 1.
				if (mp1.isPlaying() && doubletapaction == 2) {

					if (actionnumber == 2) {

						if ((timestart - timestop[0]) >= 300
								&& (timestart - timestop[0]) <= 500) {
							speak = 1;

						} else if ((timestart - timestop[0]) >= 800
								&& (timestart - timestop[0]) <= 1100) {
							speak = 1;

						}

						else {
							speak = 0;
						}
					} else if (actionnumber == 3) {
						Log.e("",
								"***********************************************************");
						if ((timestart - timestop[0]) >= 300
								&& (timestart - timestop[0]) <= 500) {
							speak = 1;

						} else if ((timestart - timestop[0]) >= 800
								&& (timestart - timestop[0]) <= 1000) {
							speak = 1;

						}

						else if ((timestart - timestop[0]) >= 1700
								&& (timestart - timestop[0]) <= 2100) {
							speak = 1;

						} else if ((timestart - timestop[0]) >= 2600
								&& (timestart - timestop[0]) <= 3200) {
							speak = 1;

						}

						else {
							speak = 0;
						}

					} else if (actionnumber == 8) {
						speak = 3;
					}

					// This comes after the idle reset in the same frame, so the talking mouth wins
					// over the neutral one.
					if (speak == 1) {
						mouth = Bitmap.createScaledBitmap(speakmouth, (int) (width / 2.7),(int)((width / 3.0f)/1.31), filter);
					} else if (speak == 0) {
						mouth = Bitmap.createScaledBitmap(bigmouth, (int) (width / 3.0f),(int)((width / 3.0f)/1.31), filter);
					} else {
						mouth = Bitmap.createScaledBitmap(smilymouth,smilymouth.getWidth() ,smilymouth.getHeight(), filter);
					}
					

				}

				// The counter steps by 2 from 0, so it does hit 50 exactly. A full cycle is 26
				// frames.
				if (incrementforblinking == 50) {
					incrementforblinking = 0;
				} else {
					incrementforblinking += 2;
				}

				// Eleven stars are drawn per copy at fixed screen fractions. Neighbouring stars
				// switch between the two paints so that they fade out of step.
				canvas.drawBitmap(star, width / 12.0f,
						(height / 2.0f) + starmonitory, starpaint);

				canvas.drawBitmap(star, width / 6.0f,
						(height / 3.0f) + starmonitory, starpaint1);

				canvas.drawBitmap(star, width / 4.0f,
						(height / 5.0f) + starmonitory, starpaint);

				canvas.drawBitmap(star, width / 3.0f,
						(height / 4.0f) + starmonitory, starpaint1);

				canvas.drawBitmap(star, (int) (width / 2.4),
						(int) (height / 5.6) + starmonitory, starpaint);

				canvas.drawBitmap(star, width / 2.0f,
						(int) (height / 3.5) + starmonitory, starpaint1);

				canvas.drawBitmap(star, (int) (width / 1.71428),
						(int) (height / 1.8) + starmonitory, starpaint);

				canvas.drawBitmap(star, (int) (width / 1.5),
						(int) height + starmonitory, starpaint1);

				canvas.drawBitmap(star, (int) (width / 1.3333),
						(int) (height / 1.6) + starmonitory, starpaint);

				canvas.drawBitmap(star, (int) (width / 1.2),
						(int) (height / 1.3) + starmonitory, starpaint1);

				canvas.drawBitmap(star, (int) (width / 1.090909),
						(int) (height / 1.9) + starmonitory, starpaint);

				canvas.drawBitmap(star, width / 12.0f,
						(height / 2.0f) + starmonitory1, starpaint1);

				canvas.drawBitmap(star, width / 6.0f,
						(height / 3.0f) + starmonitory1, starpaint);

				canvas.drawBitmap(star, width / 4.0f,
						(height / 5.0f) + starmonitory1, starpaint1);

				canvas.drawBitmap(star, width / 3.0f,
						(height / 4.0f) + starmonitory1, starpaint);

				canvas.drawBitmap(star, (int) (width / 2.4),
						(int) (height / 5.6) + starmonitory1, starpaint1);

				canvas.drawBitmap(star, width / 2.0f,
						(int) (height / 3.5) + starmonitory1, starpaint);

				canvas.drawBitmap(star, (int) (width / 1.71428),
						(int) (height / 1.8) + starmonitory1, starpaint1);

				canvas.drawBitmap(star, (int) (width / 1.5),
						(int) height + starmonitory1, starpaint);

				canvas.drawBitmap(star, (int) (width / 1.3333),
						(int) (height / 1.6) + starmonitory1, starpaint1);

				canvas.drawBitmap(star, (int) (width / 1.2),
						(int) (height / 1.3) + starmonitory1, starpaint);

				canvas.drawBitmap(star, (int) (width / 1.090909),
						(int) (height / 1.9) + starmonitory1, starpaint1);

				// alpha rises by 5 to 250 and falls by 10 to 10. Starting from 0 it first flips to
				// rising.
				if (incforstaralpha) {

					if (alpha < 250) {
						alpha += 5;

					} else {
						incforstaralpha = false;
					}
				} else {
					if (alpha > 11) {
						alpha -= 10;

					} else {
						incforstaralpha = true;

					}

				}

				// Each copy moves down 5 px per frame and jumps back by about two screen heights
				// when it passes its limit, so one copy is always one screen above the other.
				if (starmonitory > height) {
					starmonitory = -height;
				} else {
					starmonitory += 5;
				}

				if (starmonitory1 > height * 2) {
					starmonitory1 = 0;
				} else {
					starmonitory1 += 5;
				}

			}

		} finally {
			// Runs even if drawing throws, so the next frame is still scheduled. The exception
			// still propagates.
			invalidate();
		}
	

}

	/**
	 * Starts the loaded sound once per accepted double tap, because the flag is cleared
	 * immediately after.
	 */
	private void playfunny() {
		if (ismpallowplay) {

			mp1.start();

			ismpallowplay = false;

		}

	}

	@Override
	public void
			onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Flags a full bitmap rebuild. The key is ignored, so every setting is read again on any
		// change.
		view = true;

		// The sleep setting is a string holding milliseconds, and "0" turns sleeping off.
		getsleeptime(sharedPreferences
				.getString("sleepkey", "0"));

		gettheme(sharedPreferences.getString("themekey", "Happy New Year"));
		getgogals(sharedPreferences.getString("gogals",
				"g2"));
		getcap(sharedPreferences.getString("caps", "none"));
		getdoubletapallow(sharedPreferences.getBoolean(
				"doubletap", true));
		getiftowel(sharedPreferences.getBoolean("towelkey",
				true));
		gettowelno(sharedPreferences.getString("towelk", "Towel 1"));
		geteyetype(sharedPreferences.getString("eye", "Natural"));
	}

	/**
	 * isgift is true only for the Birthday theme.
	 */
	private void gettheme(String value) {

		theme = value;
		if (theme.equals("Birthday Theme"))
			isgift = true;
		else
			isgift = false;
	}

	private void getsleeptime(String value) {

		// Integer.parseInt throws NumberFormatException for any non-numeric text.
		sleepingtime = Integer.parseInt(value);

	}

	public void getgogals(String value) {

		gogal = value;

	}

	public void geteyetype(String value) {
		eyetype = value;
	}

	/**
	 * Also flags the towel bitmap for a rebuild on the next frame.
	 */
	public void gettowelno(String value) {
		towelstring = value;
		drawtowel = true;
	}

	/**
	 * drawtowel1 controls whether the towel is drawn, and drawtowel forces it to be rebuilt.
	 */
	public void getiftowel(boolean value) {

		drawtowel = true;
		istowel = value;
		drawtowel1 = value;

	}

	public void getdoubletapallow(boolean value) {

		isallowdoubletap = value;
	}

	/**
	 * The next rebuild may overwrite this with the theme's own cap (c4, c2 or c3).
	 */
	public void getcap(String value) {

		caps = value;

	}

}
