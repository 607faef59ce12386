/*
 * Stores a signed-in user the way sign-in does, then checks that the same stored values come back
 * as the request headers, the user id, the parsed user and its unit conversions.
 */
package com.belvavia.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.belvavia.model.User;
import com.belvavia.utils.constants.PreferencesConstants;
import com.squareup.okhttp.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What sign-in stores is what every request carries and what the screens convert units with. */
@RunWith(RobolectricTestRunner.class)
public class SignedInUserTest {

    @Test
    public void storedUserGivesRequestHeadersIdAndUnits() {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so every read below sees these values. The factor in each
        // unit object is what the conversions further down multiply by.
        context.getSharedPreferences(PreferencesConstants.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(PreferencesConstants.LOGGED_IN, true)
                .putString(PreferencesConstants.ACTIVE_USER, "{\"userId\":\"u1\",\"firstName\":\"Ann\","
                        + "\"lastName\":\"Lee\",\"settings\":{"
                        + "\"distanceUnit\":{\"code\":\"MI\",\"factor\":0.000621371,\"unitType\":\"DISTANCE\"},"
                        + "\"velocityUnit\":{\"code\":\"MPH\",\"factor\":0.621371,\"unitType\":\"VELOCITY\"}}}")
                .putString(PreferencesConstants.USER_ID, "u1")
                .putString(PreferencesConstants.SESSION_TOKEN, "t1")
                .commit();

        Request.Builder builder = new Request.Builder().url("http://127.0.0.1/");
        // The expected headers show that addOkHeaders copies the stored user id and session token
        // into the builder.
        ClockitPreferences.addOkHeaders(context, builder);
        Request request = builder.build();
        assertEquals("u1", request.header("X-ClockitUserId"));
        assertEquals("t1", request.header("X-ClockitSessionToken"));
        assertEquals("u1", PrefUtils.getUserID(context));

        User user = PrefUtils.getActiveUser(context);
        assertEquals("u1", user.getId());
        assertEquals("Ann Lee", user.getFullName());
        assertEquals("MPH", user.getSettings().getVelocityDisplayCode());
        // 10.0 × 0.621371 gives 6.21371, checked to within 1e-9.
        assertEquals(6.21371, user.getSettings().convertSpeedToUserSettings(10.0), 1e-9);
        // 2600.0 × 0.000621371 gives 1.6155646, which the test expects MathUtil.round to turn into
        // exactly 1.62.
        assertEquals(1.62, MathUtil.round(user.getSettings().convertDistanceToUserSettings(2600.0)), 0);
    }
}
