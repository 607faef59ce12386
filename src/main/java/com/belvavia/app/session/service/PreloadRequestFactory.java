/*
 * Builds OkHttp GET requests for the preload endpoints under Constants.API_V1_ROUTE, each carrying
 * the headers that addOkHeaders adds to the builder. The two horse requests use the same path and
 * differ only in which id goes into it: the user id stored in preferences, or the owner id passed
 * in.
 */
package com.belvavia.app.session.service;

import android.content.Context;

import com.belvavia.utils.ClockitPreferences;
import com.belvavia.utils.PrefUtils;
import com.belvavia.utils.constants.Constants;
import com.squareup.okhttp.Request;

public class PreloadRequestFactory {
    public static Request CreateHorsesRequest(Context context) {
        String userId = PrefUtils.getUserID(context);

        Request.Builder requestBuilder = new Request.Builder();
        ClockitPreferences.addOkHeaders(context, requestBuilder);

        requestBuilder.url(Constants.API_V1_ROUTE + "/users/" + userId + "/horses");

        return requestBuilder.build();
    }

    public static Request CreateOwnerHorseRequest(Context context, String ownerId) {
        Request.Builder requestBuilder = new Request.Builder();
        ClockitPreferences.addOkHeaders(context, requestBuilder);

        requestBuilder.url(Constants.API_V1_ROUTE + "/users/" + ownerId + "/horses");

        return requestBuilder.build();
    }

    public static Request CreateDisciplineRequest(Context context) {
        Request.Builder requestBuilder = new Request.Builder();
        ClockitPreferences.addOkHeaders(context, requestBuilder);

        requestBuilder.url(Constants.API_V1_ROUTE + "/Disciplines");

        return requestBuilder.build();
    }
}
