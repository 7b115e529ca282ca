/*
 * Signs in an account that has no membership, opens the subscription store screen from the intent
 * the app builds for it, and taps the one-year purchase button. No payment completes here, so
 * afterwards the account must still read as expired and not a member. The screen must also keep
 * its buy buttons visible and the thank-you panel hidden.
 */
package com.syverio.android.mobi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.SyveRioAndroid;

import com.syverio.android.mobi.domain.SyveRioAccount;
import fi.bralanor.api.domain.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Buy a cloud subscription: with the store stand-in (never paid) the account stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobTest {

	@Test
	public void buyingWithoutAPaidStoreLeavesTheAccountExpired() {
		SyveRioAndroid app = (SyveRioAndroid) RuntimeEnvironment.getApplication();
		// a signed-in account with no membership, stored as sign-in stores it
		SyveRioAccount account = new SyveRioAccount();
		account.user = new User();
		account.user.setId(4242L);
		account.user.setEmail("ann@example.com");
		// Stored the way sign-in stores an account, so isExpired already returns true before any
		// purchase is tried.
		app.setCurrentAccount(account, "secret1");
		assertTrue(SyveRioAndroid.isExpired());

		GPlaySubscriptionActivity store = Robolectric.buildActivity(GPlaySubscriptionActivity.class,
				SyveRioAndroid.membershipStoreIntent(app)).setup().get();
		// Drains the main looper so the store screen finishes setting up its buttons before their
		// visibility is checked.
		shadowOf(Looper.getMainLooper()).idle();
		View buyYear = store.findViewById(R.id.oneYearButton);
		assertEquals(View.VISIBLE, buyYear.getVisibility());
		buyYear.performClick();
		// Drains the looper again so any result of the purchase is handled before the account
		// state is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(SyveRioAndroid.isExpired());
		assertFalse(SyveRioAndroid.isMember());
		assertEquals(View.VISIBLE, store.findViewById(R.id.buyButtonLayout).getVisibility());
		assertTrue(store.findViewById(R.id.thankyouLayout).getVisibility() != View.VISIBLE);
	}
}
