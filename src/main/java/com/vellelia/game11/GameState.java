/*
 * Keeps the player's saved state in static fields and moves it to and from an encrypted file in
 * libGDX local storage. load reads the main file, or its .bak copy when the main one is missing or
 * too short. It checks a 16-byte header and a CRC, decrypts the body with Bouncy Castle Triple DES
 * in CBC mode, parses it as Java properties and copies the values into the fields. It then
 * advances day counters and difficulty against today's date and sets up the skin slots. save
 * rebuilds the same keys from the fields, encrypts them, moves the old file to .bak and writes
 * header plus ciphertext. Both run under one lock, and save does nothing until load has set
 * loadState to 1 and dirty is true.
 */
package com.vellelia.game11;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.WindowedMean;
import com.badlogic.gdx.utils.StreamUtils;
import com.badlogic.gdx.utils.compression.CRC;

import com.badlogic.gdx.Gdx;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public class GameState {
	/**
	 * Stays -1 until load has finished inside the lock and set it to 1; save returns early while
	 * it is below 1, so nothing is written before the fields hold loaded values.
	 */
	public static volatile int loadState = -1;
	/**
	 * save returns at once while dirty is false, and clears it only after every byte of the file
	 * is written; a successful write also clears changed.
	 */
	public static boolean changed = false, dirty = false;
	/**
	 * Starts true and is recomputed by load only when a file's values were adopted and an install
	 * date was already known.
	 */
	public static boolean newSession = true;
	/**
	 * Shared by load and save so that one never reads the fields while the other is rewriting
	 * them.
	 */
	private static final Object locker = new Object();
	/**
	 * Set after load releases the lock, even when no file could be read or decoded.
	 */
	public static volatile AtomicBoolean ready = new AtomicBoolean(false);
	/**
	 * load resets values above 1 to 0 on the adopted-file path; save writes it under the key MUI.
	 */
	public static int language = 0;
	static int uiLimit = 3;
	public static boolean soundOn = true, musicOn = true;
	static MaskedValues.MaskedInt stage = new MaskedValues.MaskedInt(-3);
	static MaskedValues.MaskedLong score = new MaskedValues.MaskedLong(-3);
	/**
	 * save writes score.best and score.best.day as the larger of the current score and the stored
	 * best, and load resets the day best when a new day begins.
	 */
	static MaskedValues.MaskedLong bestScore = new MaskedValues.MaskedLong(-3), bestDayScore = new MaskedValues.MaskedLong(-3), lastScore = new MaskedValues.MaskedLong(-3);
	static MaskedValues.MaskedInt spareCounter = new MaskedValues.MaskedInt(-1);
	static MaskedValues.MaskedInt initialSpareCounter = new MaskedValues.MaskedInt(-1);
	/**
	 * load lowers diskDifficulty on every load and clamps it at -2; defaultDifficulty sets the
	 * size of that drop when there is no losing streak.
	 */
	static MaskedValues.MaskedFloat diskDifficulty = new MaskedValues.MaskedFloat(-2), defaultDifficulty = new MaskedValues.MaskedFloat(0.5f);
	static MaskedValues.MaskedFloat speedDifficulty0 = new MaskedValues.MaskedFloat(0);
	static {
		// constructed without being stored
		new MaskedValues.MaskedFloat(40f);
		new MaskedValues.MaskedFloat(5);
	}
	static MaskedValues.MaskedFloat speedDifficulty1 = new MaskedValues.MaskedFloat(0);
	static {
		new MaskedValues.MaskedFloat(40f);
		new MaskedValues.MaskedFloat(5);
	}
	static MaskedValues.MaskedFloat speedDifficulty2 = new MaskedValues.MaskedFloat(0);
	static {
		new MaskedValues.MaskedFloat(30f);
		new MaskedValues.MaskedFloat(5);
	}
	/**
	 * Persisted under Count.streak.* and Count.factor.win.lost, and read back only when the file's
	 * values are adopted.
	 */
	static MaskedValues.MaskedInt winStreak = new MaskedValues.MaskedInt(-11), lostStreak = new MaskedValues.MaskedInt(-11);
	static int lastWinStreak = 0, lastLostStreak = 0;
	static WindowedMean fpsMean = new WindowedMean(5);
	static MaskedValues.MaskedInt winLostFactor = new MaskedValues.MaskedInt(-11);
	/**
	 * currentSkin is an index into skinPaths; bit i of skinBits marks skin i as unlocked for the
	 * slot loop in load.
	 */
	static MaskedValues.MaskedInt currentSkin = new MaskedValues.MaskedInt(), skinBits = new MaskedValues.MaskedInt();
	static int skinCount = 12;
	/**
	 * Sized by skinCount; load addresses entries 0 to 11 directly, so the array length, skinCount
	 * and skinPaths must stay equal.
	 */
	static Slot[] skinSlots = new Slot[skinCount];
	static MaskedValues.MaskedInt coins = new MaskedValues.MaskedInt(-3);
	
	/**
	 * save writes runCount + 1, so a file that has been saved once always carries a run count of
	 * at least 1.
	 */
	static long runCount = 0L;
	/**
	 * Copied from runCount by load while daysCounter is one.
	 */
	static int runCountDay0 = 0;
	/**
	 * Decides whether load adopts a file: its values replace the fields only when its action count
	 * is larger than this one. For example, a file with 12 actions replaces an in-memory 0, while
	 * a file with 0 replaces nothing.
	 */
	static long actionCount = 0L;
	/**
	 * save replaces it with the time elapsed since App.startMillis whenever that start is nonzero.
	 */
	static volatile long sessionStartMillis = 0;
	/**
	 * Each date group below holds day of year, day of month, month counted from 1, year and epoch
	 * milliseconds, all taken from the same Calendar reading.
	 */
	static short installDayOfYear = 0;
	static int installDay = 0, installMonth = 0, installYear = 0;
	static long installMillis = 0L;
	static short lastLoadDayOfYear = 0;
	static int lastLoadDay = 0, lastLoadMonth = 0, lastLoadYear = 0;
	static long lastLoadMillis = 0L;
	static short lastPlayDayOfYear = 0;
	static int lastPlayDay = 0, lastPlayMonth = 0, lastPlayYear = 0;
	static long lastPlayMillis = 0L;
	/**
	 * Refreshed from the system Calendar in both load and save; save writes the LastPlay keys from
	 * these values.
	 */
	static short todayDayOfYear = 0;
	static int todayDay = 0, todayMonth = 0, todayYear = 0;
	static long todayMillis = 0L;
	/**
	 * daysCounter counts the distinct days on which load ran, and dayInRowCounter counts
	 * consecutive ones; a gap of more than one day restarts the row count through setOne.
	 */
	static MaskedValues.MaskedInt daysCounter = new MaskedValues.MaskedInt(-4), dayInRowCounter = new MaskedValues.MaskedInt(-4);
	static int retentionDay = -1;
	static int likeInterval = 5;
	static boolean likeRated = false;
	static boolean sharePressed = false, recordsPressed = false, colorsPressed = false;
	static int vibroMode = -1;
	static boolean noAds = false;
	
	// cipher key (placeholder, 24 bytes)
	private static final byte[] cipherKey = new byte[24];
	
	/**
	 * The order is the skin index. It matches skinSlots and the bits of skinBits, and the 12
	 * entries equal skinCount.
	 */
	private static final String[] skinPaths = { "objects/player-ball4.object",
		"objects/skins/player-ball-04.object",
		"objects/skins/player-ball-08.object",
		"objects/skins/player-ball-09.object",
		
		"objects/skins02/uv-sphere-001.object",
		"objects/skins/player-ball-10.object",
		"objects/skins/player-ball-12.object",
		"objects/skins/player-ball-11.object",
		
		"objects/skins02/bomb-001.object",
		"objects/skins02/halloween-001.object",
		"objects/skins02/cube-001.object",
		"objects/skins02/smile-001.object" };
	
	// big-endian int from the first four bytes
	private static final int readInt(byte[] b) {
		// Masking after each shift removes the sign extension of Java's signed bytes. For example,
		// bytes 00 00 01 FF give 256 + 255 = 511 rather than a negative number.
		return (b[0] << 24) & 0xFF000000 | (b[1] << 16) & 0x00FF0000 | (b[2] << 8) & 0x0000FF00 | b[3] & 0x000000FF;
	}
	
	/**
	 * Order inside the lock: choose the file, decode it, adopt the values, apply today's date, set
	 * up the skin slots and vibration, then set loadState. ready and the launcher request follow
	 * after the lock is released.
	 */
	public static void load(final byte[] bytes) {
		synchronized (locker) {
			Properties propertiesFile = new Properties();
			InputStream bis = null;
			FileHandle propertiesFileHandle = Gdx.files.local("data/VelleLia-Game.properties"), propertiesFileHandleBAK;
			// bit 0: properties loaded, bit 4: backup file used
			int flag = 0;
			
			// -1 marks a missing file; this is only reported to logLoad, and the choice of file
			// below checks the handle again.
			int fileLength = propertiesFileHandle.exists() ? (int) propertiesFileHandle.length() : -1;
			// The backup is used only when the main file is missing or under 32 bytes and the
			// backup is over 32 bytes. For example, a 20-byte main file with a 400-byte backup
			// selects the backup and sets bit 4. A main file of exactly 32 bytes is kept.
			if (propertiesFileHandle.exists() == false || propertiesFileHandle.length() < 32) {
				propertiesFileHandleBAK = Gdx.files.local("data/VelleLia-Game.properties.bak");
				if (propertiesFileHandleBAK.exists() && propertiesFileHandleBAK.length() > 32) {
					propertiesFileHandle = propertiesFileHandleBAK;
					flag |= 16;
				}
			}
			App.logLoad(true, false, (flag & 16) != 0, fileLength);
			if (propertiesFileHandle.exists()) {
				try {
					bis = propertiesFileHandle.read();
					byte[] b = new byte[4];
					bis.read(b, 0, 4);
					// The header is four big-endian ints: major version, minor version, body
					// length and CRC.
					int majorVersion = readInt(b);
					bis.read(b, 0, 4);
					int minorVersion = readInt(b);
					// Only version 1.0 is parsed; any other header closes the stream, logs both
					// numbers and leaves the properties empty, so no field is replaced.
					if (majorVersion == 1 && minorVersion == 0) {
						bis.read(b, 0, 4);
						int dataLength = readInt(b);
						bis.read(b, 0, 4);
						// The CRC covers the encrypted body, the same bytes save fed to its CRC,
						// so a damaged body is rejected before decryption.
						int crc = readInt(b);
						b = new byte[dataLength];
						bis.read(b);
						bis.close();
						CRC crcGen = new CRC();
						crcGen.Update(b);
						int digest = crcGen.GetDigest();
						if (crc == digest) {
							// Must match save's construction and key exactly: DESede wrapped in
							// CBC with padding, here set up to decrypt.
							PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()));
							cipher.reset();
							cipher.init(false, new KeyParameter(cipherKey));
							// getOutputSize gives an upper bound, and the buffer is parsed as a
							// whole after doFinal has removed the padding.
							byte[] decrypted = new byte[cipher.getOutputSize(dataLength)];
							int len = cipher.processBytes(b, 0, dataLength, decrypted, 0);
							try {
								// A length, state or padding failure is printed, and parsing still
								// runs on the decrypted buffer.
								cipher.doFinal(decrypted, len);
							} catch (DataLengthException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (InvalidCipherTextException e) {
								e.printStackTrace();
							}
							// Properties.load reads the stream as ISO 8859-1 text, which is how
							// save's Properties.store wrote it.
							propertiesFile.load(new ByteArrayInputStream(decrypted));
						} else {
							App.logDebug(new String[] { "where", "file.null", "file.exist", "file.size", "cloud.null", "CRC.file", "CRC.val" }, new Object[] { "s.load.2",
								false, propertiesFileHandle.exists(), propertiesFileHandle.length(), true, crc, digest });
						}
					} else {
						bis.close();
						App.logDebug(new String[] { "where", "file.null", "file.exist", "file.size", "cloud.null", "ver.maj", "ver.min" }, new Object[] { "s.load.1", false,
							propertiesFileHandle.exists(), propertiesFileHandle.length(), true, majorVersion, minorVersion });
					}
				} catch (IOException ioex) {
					if (bis != null) {
						try {
							bis.close();
						} catch (IOException ioex2) {
						}
					}
				} catch (Exception e2) {
					e2.printStackTrace();
					StreamUtils.closeQuietly(bis);
				}
			}
			if (Integer.parseInt(propertiesFile.getProperty("FileVersion", "2")) != 2) {
			}
			int runs = Integer.parseInt(propertiesFile.getProperty("Count.run", "0"));
			// Parsed as an int and then widened to long, so a stored action count must fit in an
			// int.
			long actions = Integer.parseInt(propertiesFile.getProperty("Count.action", "0"));
			// Everything up to flag |= 1 is skipped for an empty or rejected file, and the current
			// field values stay in place.
			if (actions > actionCount) {
				runCount = runs;
				actionCount = actions;
				// When a key is absent, the current in-memory value is used as the default, so the
				// counter keeps what it had.
				daysCounter.setValue(Integer.parseInt(propertiesFile.getProperty("Count.days", "" + daysCounter.getValue())));
				dayInRowCounter.setValue(Integer.parseInt(propertiesFile.getProperty("Count.DayInRow", "" + dayInRowCounter.getValue())));
				runCountDay0 = Integer.parseInt(propertiesFile.getProperty("Count.run.day0", "0"));
				winStreak.setValue(Integer.parseInt(propertiesFile.getProperty("Count.streak.win", "0")));
				lostStreak.setValue(Integer.parseInt(propertiesFile.getProperty("Count.streak.lost", "0")));
				winLostFactor.setValue(Integer.parseInt(propertiesFile.getProperty("Count.factor.win.lost", "0")));
				lastLostStreak = Integer.parseInt(propertiesFile.getProperty("Count.streak.lost.last", "0"));
				lastWinStreak = Integer.parseInt(propertiesFile.getProperty("Count.streak.win.last", "0"));
				
				sessionStartMillis = Long.parseLong(propertiesFile.getProperty("Count.session.first.timeInMills", "0"));
				soundOn = Boolean.parseBoolean(propertiesFile.getProperty("Sound", "" + soundOn));
				musicOn = Boolean.parseBoolean(propertiesFile.getProperty("Music", "" + musicOn));
				vibroMode = Integer.parseInt(propertiesFile.getProperty("Vibro", "-1"));
				noAds = Boolean.parseBoolean(propertiesFile.getProperty("no_ads", "" + noAds));
				// These masked values are replaced only when their key exists, so an older file
				// without them leaves the current values.
				if (propertiesFile.containsKey("stage")) {
					stage.setValue(Integer.parseInt(propertiesFile.getProperty("stage")));
				}
				if (propertiesFile.containsKey("score")) {
					score.setValue(Integer.parseInt(propertiesFile.getProperty("score")));
				}
				if (propertiesFile.containsKey("score.best")) {
					bestScore.setValue(Integer.parseInt(propertiesFile.getProperty("score.best")));
				}
				if (propertiesFile.containsKey("score.best.day")) {
					bestDayScore.setValue(Integer.parseInt(propertiesFile.getProperty("score.best.day")));
				}
				if (propertiesFile.containsKey("score.last")) {
					lastScore.setValue(Integer.parseInt(propertiesFile.getProperty("score.last")));
				}
				if (propertiesFile.containsKey("coins")) {
					coins.setValue(Integer.parseInt(propertiesFile.getProperty("coins")));
				}
				
				diskDifficulty.setValue(Float.parseFloat(propertiesFile.getProperty("dif.disk", "0")));
				speedDifficulty0.setValue(Float.parseFloat(propertiesFile.getProperty("dif.speed.0", "0")));
				speedDifficulty1.setValue(Float.parseFloat(propertiesFile.getProperty("dif.speed.1", "0")));
				speedDifficulty2.setValue(Float.parseFloat(propertiesFile.getProperty("dif.speed.2", "0")));
				
				if (propertiesFile.containsKey("skins.cur")) {
					currentSkin.setValue(Integer.parseInt(propertiesFile.getProperty("skins.cur")));
				}
				// An index of 12 or more from the file falls back through reset.
				if (currentSkin.getValue() >= skinCount) {
					currentSkin.reset();
				}
				if (propertiesFile.containsKey("skins.bits")) {
					skinBits.setValue(Integer.parseInt(propertiesFile.getProperty("skins.bits")));
				}
				// A zero mask would leave every slot locked, so load calls setOne on it before the
				// unlock loop below.
				if (skinBits.isZero()) {
					skinBits.setOne();
				}
				
				// Date fields default to their current values when the key is absent.
				installDayOfYear = Short.parseShort(propertiesFile.getProperty("Install.DayOfYear", "" + installDayOfYear));
				installDay = Integer.parseInt(propertiesFile.getProperty("Install.Day", "" + installDay));
				installMonth = Integer.parseInt(propertiesFile.getProperty("Install.Month", "" + installMonth));
				installYear = Integer.parseInt(propertiesFile.getProperty("Install.Year", "" + installYear));
				installMillis = Long.parseLong(propertiesFile.getProperty("Install.TimeInMills", "" + installMillis));
				lastLoadDayOfYear = Short.parseShort(propertiesFile.getProperty("LastLoad.DayOfYear", "" + lastLoadDayOfYear));
				lastLoadDay = Integer.parseInt(propertiesFile.getProperty("LastLoad.Day", "" + lastLoadDay));
				lastLoadMonth = Integer.parseInt(propertiesFile.getProperty("LastLoad.Month", "" + lastLoadMonth));
				lastLoadYear = Integer.parseInt(propertiesFile.getProperty("LastLoad.Year", "" + lastLoadYear));
				lastLoadMillis = Long.parseLong(propertiesFile.getProperty("LastLoad.TimeInMills", "" + lastLoadMillis));
				lastPlayDayOfYear = Short.parseShort(propertiesFile.getProperty("LastPlay.DayOfYear", "" + lastPlayDayOfYear));
				lastPlayDay = Integer.parseInt(propertiesFile.getProperty("LastPlay.Day", "" + lastPlayDay));
				lastPlayMonth = Integer.parseInt(propertiesFile.getProperty("LastPlay.Month", "" + lastPlayMonth));
				lastPlayYear = Integer.parseInt(propertiesFile.getProperty("LastPlay.Year", "" + lastPlayYear));
				lastPlayMillis = Long.parseLong(propertiesFile.getProperty("LastPlay.TimeInMills", "" + lastPlayMillis));
				retentionDay = Integer.parseInt(propertiesFile.getProperty("LastPlay.RetentionDay", "" + retentionDay));
				
				likeInterval = Integer.parseInt(propertiesFile.getProperty("Like.Interval", "" + likeInterval));
				likeRated = Boolean.parseBoolean(propertiesFile.getProperty("Like.Rated", "" + likeRated));
				sharePressed = Boolean.parseBoolean(propertiesFile.getProperty("Pressed.share", "" + sharePressed));
				recordsPressed = Boolean.parseBoolean(propertiesFile.getProperty("Pressed.records", "" + recordsPressed));
				colorsPressed = Boolean.parseBoolean(propertiesFile.getProperty("Pressed.colors", "" + colorsPressed));
				
				// Both clamps sit on the adopted-file path, so they do not run when no file was
				// read.
				if (language > 1) {
					language = 0;
				}
				if (uiLimit > 3) {
					uiLimit = 3;
				}
				
				// Bit 0 lets the day update below run; without an adopted file, only the first-run
				// branch can change the dates.
				flag |= 1;
			}
			Calendar c = Calendar.getInstance();
			if (c != null) {
				todayDayOfYear = (short) c.get(Calendar.DAY_OF_YEAR);
				// Day of month (1 to 31) and month (1 to 12) fit in a byte, so these casts keep
				// the value.
				todayDay = (byte) c.get(Calendar.DATE);
				todayMonth = (byte) (c.get(Calendar.MONTH) + 1);
				todayYear = c.get(Calendar.YEAR);
				todayMillis = c.getTimeInMillis();
			}
			// First run: nothing was adopted, so runCount is still 0, or the file had no install
			// day. Install and last-load dates become today, and a zero day counter is moved to
			// the first day.
			if (runCount == 0 || installDay == 0) {
				installDayOfYear = todayDayOfYear;
				installDay = todayDay;
				installMonth = todayMonth;
				installYear = todayYear;
				installMillis = todayMillis;
				lastLoadDayOfYear = todayDayOfYear;
				lastLoadDay = todayDay;
				lastLoadMonth = todayMonth;
				lastLoadYear = todayYear;
				lastLoadMillis = todayMillis;
				if (daysCounter.isZero()) {
					daysCounter.increment();
					dayInRowCounter.setOne();
					App.requestLauncherAction();
					App.logDay(daysCounter.getValue());
				}
			} else if ((flag & 1) != 0) {
				int daysBetween = daysBetween(lastLoadDayOfYear, lastLoadDay, lastLoadMonth, lastLoadYear, todayDayOfYear, todayDay, todayMonth, todayYear);
				if (daysBetween > 0) {
					daysCounter.increment();
					
					App.requestLauncherAction();
					bestDayScore.reset();
					App.logDay(daysCounter.getValue());
					
					int streak = lostStreak.getValue();
					// Examples: a lost streak of 2 gives -2.5; a gap of 3 days gives -2.5 for any
					// streak; a streak of 1 after a 1-day gap gives -1.5; a streak of 0 gives 0.5
					// * -2 = -1.0.
					float difficultyChange = streak > 1 || daysBetween > 1 ? -2.5f : streak > 0 ? -1.5f : defaultDifficulty.getValue() * -2f;
					// The result of add is compared with -2, and the stored value is set to -2
					// when it went below.
					if (diskDifficulty.add(difficultyChange) < -2f) {
						diskDifficulty.setValue(-2f);
					}
					
					// Only a gap of exactly one day extends the row; a larger gap restarts it.
					if (daysBetween == 1) {
						dayInRowCounter.increment();
						App.logDaysRow(dayInRowCounter.getValue());
					} else {
						dayInRowCounter.setOne();
					}
				} else {
					int streak = lostStreak.getValue();
					// On the same day the drop is half the new-day size: -2 for a streak above 1,
					// -1 for a streak of 1, otherwise -0.5 with the default of 0.5.
					float difficultyChange = streak > 1 ? -2f : streak > 0 ? -1f : -defaultDifficulty.getValue();
					if (diskDifficulty.add(difficultyChange) < -2f) {
						diskDifficulty.setValue(-2f);
					}
				}
				
				if (daysCounter.isOne()) {
					runCountDay0 = (int) runCount;
				}
				// Overwritten only after daysBetween has used the old last-load date; updating it
				// earlier would always give a gap of 0.
				lastLoadDay = todayDay;
				lastLoadMonth = todayMonth;
				lastLoadYear = todayYear;
				lastLoadDayOfYear = todayDayOfYear;
				lastLoadMillis = todayMillis;
				// a new session starts after more than 30 minutes since the last play
				if (lastLoadMillis - lastPlayMillis > 1800000L) {
					newSession = true;
				} else {
					newSession = false;
				}
			}
			if (skinSlots != null) {
				// Slot 0 gets mode 0; slots 1 to 7 get mode 6 and slots 8 to 11 mode 7. Each
				// second argument is 47 minus a price or video count from App.
				skinSlots[0].setMode(0, 47);
				skinSlots[1].setMode(6, 47 - (App.skinPrice1 + App.skinPriceBase));
				skinSlots[2].setMode(6, 47 - (App.skinPrice2 + App.skinPriceBase));
				skinSlots[3].setMode(6, 47 - (App.skinPrice3 + App.skinPriceBase));
				skinSlots[4].setMode(6, 47 - (App.skinPrice4 + App.skinPriceBase));
				skinSlots[5].setMode(6, 47 - (App.skinPrice5 + App.skinPriceBase));
				skinSlots[6].setMode(6, 47 - (App.skinPrice6 + App.skinPriceBase));
				skinSlots[7].setMode(6, 47 - (App.skinPrice7 + App.skinPriceBase));
				skinSlots[8].setMode(7, 47 - (App.skinVideos8 + App.skinVideosBase));
				skinSlots[9].setMode(7, 47 - (App.skinVideos9 + App.skinVideosBase));
				skinSlots[10].setMode(7, 47 - (App.skinVideos10 + App.skinVideosBase));
				skinSlots[11].setMode(7, 47 - (App.skinVideos11 + App.skinVideosBase));
				for (int i = 0; i < skinCount; i++) {
					// Example: skinBits 5 (binary 101) unlocks slots 0 and 2; update runs on every
					// slot whether or not it was unlocked.
					if ((skinBits.bitAnd(1 << i)) != 0) {
						skinSlots[i].unlock();
					}
					skinSlots[i].update();
				}
			}
			// vibroMode -1 means "not yet chosen". It is set only once, from App.vibroState: a
			// nonzero setting gives 1 and zero gives 0. It is skipped when the setting is 100 or
			// no vibrator is present.
			if (App.vibroState != 100 && Gdx.input.isPeripheralAvailable(Input.Peripheral.Vibrator) && vibroMode == -1) {
				if (App.vibroState != 0) {
					vibroMode = 1;
				} else {
					vibroMode = 0;
				}
			}
			// On iOS, a stored noAds purchase calls onPurchasePending; otherwise App.pendingFlag
			// is set instead.
			if (App.isIos()) {
				if (noAds) {
					App.onPurchasePending();
				} else {
					App.pendingFlag = true;
				}
			}
			// Set inside the lock once every field is in place; save checks it before taking the
			// lock.
			loadState = 1;
		}
		ready.set(true);
		App.requestLauncherAction();
	}
	
	/**
	 * Builds a fresh property set from the fields, then encrypts it, computes the CRC over the
	 * ciphertext and writes the file in the layout load expects.
	 */
	public static void save() {
		if (dirty == false) {
			return;
		}
		if (loadState < 1) {
			return;
		}
		synchronized (locker) {
			Properties propertiesFile = new Properties();
			propertiesFile.put("FileVersion", "2");
			// Stores the run that is writing the file, so the next load reads a count one higher
			// than this session's runCount.
			propertiesFile.put("Count.run", "" + (runCount + 1));
			propertiesFile.put("Count.action", "" + actionCount);
			propertiesFile.put("Count.days", "" + daysCounter.getValue());
			propertiesFile.put("Count.DayInRow", "" + dayInRowCounter.getValue());
			propertiesFile.put("Count.streak.win", "" + winStreak.getValue());
			propertiesFile.put("Count.streak.lost", "" + lostStreak.getValue());
			propertiesFile.put("Count.factor.win.lost", "" + winLostFactor.getValue());
			
			propertiesFile.put("Count.streak.lost.last", "" + lastLostStreak);
			propertiesFile.put("Count.streak.win.last", "" + lastWinStreak);
			propertiesFile.put("Count.run.day0", "" + runCountDay0);
			if (App.startMillis != 0) {
				sessionStartMillis = System.currentTimeMillis() - App.startMillis;
			}
			propertiesFile.put("Count.session.first.timeInMills", "" + sessionStartMillis);
			propertiesFile.put("MUI", "" + language);
			propertiesFile.put("Sound", "" + soundOn);
			propertiesFile.put("Music", "" + musicOn);
			propertiesFile.put("Vibro", "" + vibroMode);
			propertiesFile.put("no_ads", "" + noAds);
			{
				propertiesFile.put("stage", "" + stage.getValue());
				propertiesFile.put("score", "" + score.getValue());
				
				// The file keeps the larger of the current score and the stored best, while
				// bestScore itself is left unchanged here.
				if (score.getValue() > bestScore.getValue()) {
					propertiesFile.put("score.best", "" + score.getValue());
				} else {
					propertiesFile.put("score.best", "" + bestScore.getValue());
				}
				if (score.getValue() > bestDayScore.getValue()) {
					propertiesFile.put("score.best.day", "" + score.getValue());
				} else {
					propertiesFile.put("score.best.day", "" + bestDayScore.getValue());
				}
				
				propertiesFile.put("score.last", "" + lastScore.getValue());
				propertiesFile.put("coins", "" + coins.getValue());
				
				propertiesFile.put("dif.disk", "" + diskDifficulty.getValue());
				propertiesFile.put("dif.speed.0", "" + speedDifficulty0.getValue());
				propertiesFile.put("dif.speed.1", "" + speedDifficulty1.getValue());
				propertiesFile.put("dif.speed.2", "" + speedDifficulty2.getValue());
				
				propertiesFile.put("skins.bits", "" + skinBits.getValue());
				propertiesFile.put("skins.cur", "" + currentSkin.getValue());
			}
			propertiesFile.put("Install.DayOfYear", "" + installDayOfYear);
			propertiesFile.put("Install.Day", "" + installDay);
			propertiesFile.put("Install.Month", "" + installMonth);
			propertiesFile.put("Install.Year", "" + installYear);
			propertiesFile.put("Install.TimeInMills", "" + installMillis);
			propertiesFile.put("LastLoad.DayOfYear", "" + lastLoadDayOfYear);
			propertiesFile.put("LastLoad.Day", "" + lastLoadDay);
			propertiesFile.put("LastLoad.Month", "" + lastLoadMonth);
			propertiesFile.put("LastLoad.Year", "" + lastLoadYear);
			propertiesFile.put("LastLoad.TimeInMills", "" + lastLoadMillis);
			
			// today is refreshed here so that the LastPlay keys record the moment of this save.
			Calendar cal = Calendar.getInstance();
			if (cal != null) {
				todayDayOfYear = (short) cal.get(Calendar.DAY_OF_YEAR);
				todayDay = (byte) cal.get(Calendar.DATE);
				todayMonth = (byte) (cal.get(Calendar.MONTH) + 1);
				todayYear = cal.get(Calendar.YEAR);
				todayMillis = cal.getTimeInMillis();
			}
			
			propertiesFile.put("LastPlay.DayOfYear", "" + todayDayOfYear);
			propertiesFile.put("LastPlay.Day", "" + todayDay);
			propertiesFile.put("LastPlay.Month", "" + todayMonth);
			propertiesFile.put("LastPlay.Year", "" + todayYear);
			propertiesFile.put("LastPlay.TimeInMills", "" + todayMillis);
			propertiesFile.put("LastPlay.RetentionDay", "" + retentionDay);
			
			propertiesFile.put("Like.Interval", "" + likeInterval);
			propertiesFile.put("Like.Rated", "" + likeRated);
			propertiesFile.put("Pressed.share", "" + sharePressed);
			propertiesFile.put("Pressed.records", "" + recordsPressed);
			propertiesFile.put("Pressed.colors", "" + colorsPressed);
			
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			try {
				// store writes a comment line and a timestamp line ahead of the key=value lines,
				// and load skips both as comments.
				propertiesFile.store(bOut, "Hit Ball (save game)");
				bOut.flush();
				byte[] b = bOut.toByteArray();
				PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()));
				cipher.reset();
				cipher.init(true, new KeyParameter(cipherKey));
				// outSize is written as the body length and is also the CRC range, so load reads
				// and checks exactly these bytes.
				int outSize = cipher.getOutputSize(b.length);
				byte[] encrypted = new byte[outSize];
				int len = cipher.processBytes(b, 0, b.length, encrypted, 0);
				try {
					// doFinal adds the padding block; without it the last partial block would be
					// missing from the ciphertext.
					cipher.doFinal(encrypted, len);
				} catch (DataLengthException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (InvalidCipherTextException e) {
					e.printStackTrace();
				}
				CRC crcGen = new CRC();
				crcGen.Update(encrypted, 0, outSize);
				int crc = crcGen.GetDigest();
				b = encrypted;
				try {
					FileHandle propertiesFileHandle = Gdx.files.local("data/VelleLia-Game.properties");
					// A missing file, or one of 32 bytes or less, is not moved, so a short file
					// never replaces an existing backup.
					if (propertiesFileHandle.exists() == false || propertiesFileHandle.length() <= 32) {
						propertiesFileHandle.exists();
						propertiesFileHandle.length();
					} else {
						// renameTo is tried first; when it returns false, the failure is logged
						// and libGDX moveTo is used.
						if (propertiesFileHandle.file().renameTo(Gdx.files.local("data/VelleLia-Game.properties.bak").file()) == false) {
							App.logDebug(new String[] { "where" }, new Object[] { "s.save.0" });
							propertiesFileHandle.moveTo(Gdx.files.local("data/VelleLia-Game.properties.bak"));
						}
					}
				} catch (Exception exa) {
					exa.printStackTrace();
					App.logDebug(new String[] { "where" }, new Object[] { "s.save.1" });
				}
				FileHandle propertiesFileHandle = Gdx.files.local("data/VelleLia-Game.properties");
				// file layout: major version, minor version, encrypted length, CRC, encrypted properties
				propertiesFileHandle.writeBytes(intToBytes(1), false);
				propertiesFileHandle.writeBytes(intToBytes(0), true);
				propertiesFileHandle.writeBytes(intToBytes(outSize), true);
				propertiesFileHandle.writeBytes(intToBytes(crc), true);
				propertiesFileHandle.writeBytes(b, true);
				if (changed) {
					changed = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return; // still dirty: the next save tries again
			}
			// Reached only when every write succeeded.
			dirty = false;
		}
	}
	
	/**
	 * In the same year the result is the absolute difference of the day-of-year values, so
	 * argument order does not matter. For example, days 40 and 45 give 5.
	 */
	public static int daysBetween(short dayOfYear1, int day1, int month1, int year1, short dayOfYear2, int day2, int month2, int year2) {
		if (year1 == year2) {
			return Math.abs(dayOfYear1 - dayOfYear2);
		}
		// Across years, both dates are placed in calendars so that real year lengths, leap years
		// included, can be summed.
		Calendar calendar1 = Calendar.getInstance();
		Calendar calendar2 = Calendar.getInstance();
		calendar1.set(year1, month1 - 1, day1);
		calendar2.set(year2, month2 - 1, day2);
		// calendarA holds the later year, calendarB the earlier one
		Calendar calendarA;
		Calendar calendarB;
		if (year1 > year2) {
			calendarA = calendar1;
			calendarB = calendar2;
		} else {
			calendarA = calendar2;
			calendarB = calendar1;
		}
		int days = 0;
		int returnDays = calendarA.get(Calendar.DAY_OF_YEAR);
		// Steps the later calendar back one year at a time and adds the length of the year it
		// lands in. Example: day 2 of a year against day 364 of a 365-day previous year gives 2 +
		// 365 - 364 = 3.
		while (calendarA.get(Calendar.YEAR) > calendarB.get(Calendar.YEAR)) {
			calendarA.add(Calendar.YEAR, -1);
			days = calendarA.getActualMaximum(Calendar.DAY_OF_YEAR) + days;
		}
		returnDays += days - calendarB.get(Calendar.DAY_OF_YEAR);
		return returnDays;
	}
	
	/**
	 * Never returns less than 1, including before the counter has been set.
	 */
	public static int getDays() {
		int i = daysCounter.getValue();
		if (i < 1) {
			return 1;
		} else {
			return i;
		}
	}
	
	/**
	 * An index past the end of skinPaths falls back to the first skin.
	 */
	public static String getCurrentSkinPath() {
		int i = currentSkin.getValue();
		if (i >= skinPaths.length) {
			i = 0;
		}
		return skinPaths[i];
	}
	
	public static String getSkinPath(int id) {
		if (id >= skinPaths.length) {
			id = 0;
		}
		return skinPaths[id];
	}
	
	// big-endian bytes of an int
	private static final byte[] intToBytes(final int i) {
		// Inverse of readInt: 511 becomes 00 00 01 FF, most significant byte first, matching the
		// header order load reads.
		return new byte[] { (byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i };
	}
}
