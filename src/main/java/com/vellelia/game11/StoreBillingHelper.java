/*
 * Connects the game to the Android billing layer. initBilling decrypts a 400-byte table with
 * AES-CBC into a string passed to BillingDataSource.initialize, registers nine product ids and
 * subscribes to purchase and price updates. Purchase callbacks classify each id as type 0
 * (no_ads), type 1 (no_ads_discount) or type 2 (skin.NN, with index NN-1). They update App and
 * GameState on the main thread, reposting every second while GameState.loadState is below 1.
 * beginPurchase records pendingSku, which onPurchaseStarted falls back to when given no id.
 */
package com.vellelia.game11;

import analytics.RevenueEvent;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Observer;

import com.vellelia.game11.billing.BillingDataSource;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import observers.SkuDetailsObserver;
import store.PurchaseListener;

public class StoreBillingHelper implements PurchaseListener
{
	public static final int initialState = 0;

	/**
	 * Handler on the main looper; the purchase callbacks post their state changes through it.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Static, so every instance shares the source and launcher set by the latest initBilling call.
	 */
	private static BillingDataSource billingSource = null;
	private String pendingSku = null;

	private static AndroidLauncher launcher = null;

	/**
	 * Must run before beginPurchase, restorePurchases or disconnect, which all dereference
	 * billingSource and launcher.
	 */
	void initBilling(AndroidLauncher parent)
	{
		launcher = parent;

		int[] c = {127,-3,-98,58,97,-13,126,84,95,-113,-94,2,-39,-34,126,88,103,-14,57,38,94,-30,57,58,-110,-24,40,49,38,-16,-104,11,115,16,109,-111,-91,114,-15,-13,10,4,116,36,19,-57,31,43,97,60,-90,12,-29,106,40,-50,-51,-9,103,35,5,87,-34,-5,125,-104,46,51,-2,71,88,64,65,-22,8,117,104,-77,111,45,-54,-24,-51,-123,-44,-124,-121,78,-86,19,7,66,-90,122,6,-70,-102,-123,21,115,109,-68,-44,-56,86,115,-8,-109,-97,126,84,80,80,-16,-1,-61,-11,-7,-116,-124,127,-90,42,-117,-32,-113,56,-100,72,-31,-38,-81,57,-121,-12,-84,11,85,-93,9,-21,-121,76,-53,96,-42,-4,-38,-17,30,114,-77,110,16,38,-87,69,-61,-119,95,50,-97,-67,-80,-36,122,0,-77,5,-127,-52,111,-31,-63,-24,8,24,125,58,113,-66,-69,-81,56,120,47,-68,-68,-94,-77,21,-72,-22,-93,-81,86,-119,127,-68,96,99,-85,-94,-111,98,41,39,108,-33,-21,40,27,-119,59,56,-37,-125,75,-114,-113,127,-53,48,48,88,120,-75,76,-120,-74,64,124,76,-29,103,22,56,-67,-128,37,121,-108,-45,32,-25,-20,108,-108,122,-89,17,-102,96,24,-106,20,-124,-87,4,83,-94,73,35,-43,78,81,-61,60,105,121,-106,-73,-56,-107,-61,67,-66,-121,84,-110,-56,17,-55,-74,-58,-82,28,-105,51,100,9,55,11,-75,26,93,-114,-20,60,-15,-84,33,-83,78,68,40,47,-44,-70,-23,121,-45,24,-48,90,-89,-79,98,-114,25,-85,-74,-7,52,110,99,-12,61,34,37,101,-73,-56,-16,-83,-65,65,81,-43,122,36,-29,72,82,97,-7,-127,15,-3,-123,38,-61,27,-19,40,-37,66,-59,-74,-114,-26,-82,99,56,61,-51,-73,-97,-100,-99,-12,48,66,19,90,-42,-97,103,39,84,40,-37,82,104,96,95,-28,-46,33,-44,-28,122,-109,-75,89,79,-9,-30,73,89};
		byte[] b = new byte[400];
		for (int i = 0; i < 400; ++i)
		{
			b[i] = (byte)c[i];
		}

		// Placeholder for the 24-byte key.
		byte[] entropy = "REPLACE_WITH_24_BYTE_KEY".getBytes(StandardCharsets.US_ASCII);


		// Decrypts the string that is handed to the billing source.
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
		cipher.reset();
		// false puts the cipher in decrypt mode.
		cipher.init(false, new KeyParameter(entropy));

		// Create a byte array to hold the output
		int minSize = cipher.getOutputSize(b.length);
		byte[] outBuf = new byte[minSize];

		// Process the array of bytes & put decoded bytes in outBuf
		int pos = cipher.processBytes(b, 0, b.length, outBuf, 0);

		// On a length or padding failure the exception is printed, and pos keeps only what
		// processBytes wrote, so the string below is built from those bytes.
		try
		{
			// Process the final block
			pos += cipher.doFinal(outBuf, pos);
		}
		catch (DataLengthException d)
		{
			d.printStackTrace();
		}
		catch (IllegalStateException i)
		{
			i.printStackTrace();
		}
		catch (InvalidCipherTextException e)
		{
			e.printStackTrace();
		}

		byte[] outputBuf = new byte[pos];
		System.arraycopy(outBuf, 0, outputBuf, 0, pos);

		String s = "";
		try
		{
			String str = new String(outputBuf, "UTF-8");
			s = str;
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		// Fixed order: the two ad-removal ids, then skin.01 to skin.07. onSkuDetailsResponse
		// rebuilds the same list and uses each position as an index into App.prices.
		ArrayList<String> SKUs = new ArrayList<>();
		SKUs.add("sku.game11.no_ads");
		SKUs.add("sku.game11.no_ads_discount");
		for (int i = 0; i < 7; ++i)
		{
			// %02d pads to two digits, so i 0 gives sku.game11.skin.01.
			SKUs.add(String.format(Locale.ENGLISH, "%s%s%02d", "sku.game11.", "skin.", i + 1));
		}

		billingSource = BillingDataSource.create(AndroidLauncher.getAppContext(), SKUs, null, null);
		billingSource.initialize(this, s);

		final Observer<List<String>> purchases = new Observer<List<String>>()
		{
			@Override
			public void onChanged(List<String> objs)
			{
				for (String obj : objs)
				{
				}
			}
		};
		// observeForever keeps the observer registered with no lifecycle owner until it is
		// removed.
		billingSource.purchasedSkus().observeForever(purchases);

		billingSource.skuDetails().observeForever(new SkuDetailsObserver(this));
	}

	@Override
	public void onPurchaseStarted(String sku, int state, String signature)
	{
		if (sku == null)
		{
			if (pendingSku != null)
			{
				sku = pendingSku;
			}
		}
		// type stays -1 and index stays 0 when both sku and pendingSku are null.
		int type = -1;
		int index = 0;
		if (sku != null)
		{
			// The discount check must come first, because "no_ads_discount" also contains
			// "no_ads".
			if (sku.contains("no_ads_discount"))
			{
				type = 1;
			}
			else if (!sku.contains("no_ads"))
			{
				type = 2;
				// The number after the last dot names the skin, so skin.03 gives index 2. A tail
				// that is not a number throws NumberFormatException.
				index = Integer.valueOf(sku.substring(sku.lastIndexOf(".") + 1)) - 1;
			}
			else
			{
				type = 0;
			}
		}

		final int _type = type;
		final int _index = index;

		if (GameState.loadState >= 1)
		{
			mainHandler.post(() -> applyPurchaseOnMain(StoreBillingHelper.this, _type, _index, state, signature));
		}
		else
		{
			// r already runs on the main looper, so it calls applyPurchase directly and reposts
			// itself every second until loadState reaches 1.
			final Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					if (GameState.loadState >= 1)
					{
						applyPurchase(StoreBillingHelper.this, _type, _index, state, signature);
					}
					else
					{
						mainHandler.postDelayed(this, 1000);
					}
				}
			};
			try
			{
				mainHandler.postDelayed(r, 1000);
			}
			catch (Exception y)
			{
			}
		}
	}

	/**
	 * Closes the progress indicator and passes the type, state and signature to
	 * App.onPurchaseFailed.
	 */
	static void applyPurchase(StoreBillingHelper w, int type, int index, int state, String signature)
	{
		launcher.dismissProgress();
		App.onPurchaseFailed(type, state, signature);
	}

	public static void applyPurchaseOnMain(StoreBillingHelper w, int type, int index, int state, String signature)
	{
		launcher.dismissProgress();
		App.onPurchaseFailed(type, state, signature);
	}

	/**
	 * Shows the loading indicator, records the id for onPurchaseStarted and launches the purchase
	 * flow. The indicator is dismissed as soon as launchPurchase returns.
	 */
	public void beginPurchase(String sku)
	{
		launcher.showLoading(true);
		pendingSku = sku;
		String tag = null;
		billingSource.launchPurchase(launcher, sku, tag);
		launcher.dismissProgress();
	}

	void restorePurchases()
	{
		billingSource.refreshPurchases();
	}

	public void disconnect()
	{
		billingSource.release();
	}

	/**
	 * Classifies the id the same way as onPurchaseStarted, but with no null check on sku. On the
	 * main thread it then grants the item, saves the game and logs revenue.
	 */
	@Override
	public void onPurchaseFinished(String sku, int state, String signature, final com.android.billingclient.api.Purchase billingResponse)
	{
		// One-element arrays carry the classification into the anonymous Runnable.
		final int[] purchaseType = new int[1];
		final int[] purchaseIndex = new int[1];

		if (sku.contains("no_ads_discount"))
		{
			purchaseType[0] = 1;
			purchaseIndex[0] = 0;
		}
		else if (!sku.contains("no_ads"))
		{
			purchaseType[0] = 2;
			purchaseIndex[0] = Integer.valueOf(sku.substring(sku.lastIndexOf(".") + 1)) - 1;
		}
		else
		{
			purchaseType[0] = 0;
			purchaseIndex[0] = 0;
		}

		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				launcher.dismissProgress();
				final int type = purchaseType[0];
				final int index = purchaseIndex[0];

				App.onPurchaseComplete(type, index);
				GameState.changed = true;
				GameState.save();

				BigDecimal bd;
				// Revenue is a fixed amount per type, not the store price: 1.99 for type 1, 0.99
				// for type 2 and 2.99 otherwise.
				if (type == 1)
				{
					bd = BigDecimal.valueOf(1.99);
				}
				else if (type == 2)
				{
					bd = BigDecimal.valueOf(0.99);
				}
				else
				{
					bd = BigDecimal.valueOf(2.99);
				}

				/* Reports the revenue of the purchase. */
				RevenueEvent event = new RevenueEvent();
				event.setProductId(sku);
				event.setPrice(bd.doubleValue());
				event.setQuantity(1);
				// Attaches the receipt JSON and its signature from the billing Purchase.
				event.setPurchaseData(billingResponse.getOriginalJson(), billingResponse.getSignature());
				launcher.logRevenue(event, bd.doubleValue());
			}
		});

	}

	@Override
	public void onPurchaseUpdated(String sku, int state, String signature)
	{
		// Grants an owned item on the main thread, reposting every second until loadState reaches
		// 1.
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (GameState.loadState >= 1)
				{
					// Any id containing "no_ads", discounted or not, unlocks ad removal.
					if (sku.contains("no_ads"))
					{
						App.unlockNoAds();
						App.adsDisabled = true;
                        // A purchaseState of 1920 calls showAd(false); any other value calls
                        // showAd(true).
                        if (App.purchaseState.getValue() == 1920)
                        {
                            App.showAd(false);
                        }
                        else
                        {
                            App.showAd(true);
                        }
					}
					else
					{
						String sub = sku.substring(sku.lastIndexOf(".") + 1);
						final int index = Integer.valueOf(sub) - 1;
						// Sets bit index in the skin mask: skin.03 gives 1 << 2 = 4.
						GameState.skinBits.setBits(1 << index);
					}

					launcher.dismissProgress();

				}
				else
				{
					mainHandler.postDelayed(this, 1000);
				}
			}
		});
	}

	@Override
	public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> skuDetailsList)
	{

		// Rebuilds the nine ids in the same order as initBilling, so position i fills
		// App.prices[i], priceWhole[i] and priceCents[i]. Ids with no details keep their previous
		// entries.
		ArrayList<String> SKUs = new ArrayList<>();
		SKUs.add("sku.game11.no_ads");
		SKUs.add("sku.game11.no_ads_discount");
		for (int i = 0; i < 7; ++i)
		{
			SKUs.add(String.format(Locale.ENGLISH, "%s%s%02d", "sku.game11.", "skin.", i + 1));
		}

		for (int i = 0; i < SKUs.size(); ++i)
		{
			com.android.billingclient.api.SkuDetails sku = billingSource.findSkuDetails(SKUs.get(i));
			if (sku != null)
			{
				sku.getPriceAmountMicros();
				sku.getPriceCurrencyCode();

				// Converts micros to whole units and cents, truncating anything below a cent.
				// 4,990,000 gives whole 4 and leftover 99, printed as "4.99" followed by the
				// currency code.
				long modPrice = sku.getPriceAmountMicros();
				long whole = (modPrice / 1000000);
				int leftover = (int)((modPrice - 1000000 * whole) / 10000);
				// Round prices of 10 or more drop the decimals, so 15,000,000 prints "15" plus the
				// code. 5,000,000 still prints "5.00".
				if (leftover == 0 && modPrice >= 10000000)
				{
					App.prices[i] = whole + " " + sku.getPriceCurrencyCode();
				}
				else
				{
					App.prices[i] = String.format(Locale.US, "%d.%02d %s", whole, leftover, sku.getPriceCurrencyCode());
				}
				App.priceWhole[i] = (int)whole;
				App.priceCents[i] = leftover;
			}
		}
	}
}
