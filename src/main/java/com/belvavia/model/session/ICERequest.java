/*
 * Bundles a user message, the active user as author, a horse, an optional device position and an
 * active session into one serializable request. create fills these from the current app state.
 * externalId is not set by create and is left to setExternalID.
 */
package com.belvavia.model.session;

import com.belvavia.app.SportHorseApp;
import com.belvavia.model.User;
import com.belvavia.model.horse.Horse;
import com.belvavia.utils.PrefUtils;

import java.io.Serializable;

public class ICERequest implements Serializable {

    private String externalId;
    private long deviceTimestamp;
    /**
     * Boxed, so a request without a position keeps null here rather than a 0.0 coordinate.
     */
    private Double latitude;
    private Double longitude;
    private String userMessage;
    private ActiveSession activeSession;
    private User author;
    private Horse horse;

    public String getExternalID() {
        return externalId;
    }

    public void setExternalID(String externalId) {
        this.externalId = externalId;
    }

    public long getDeviceTimestamp() {
        return deviceTimestamp;
    }

    public void setDeviceTimestamp(long deviceTimestamp) {
        this.deviceTimestamp = deviceTimestamp;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

    public ActiveSession getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(ActiveSession activeSession) {
        this.activeSession = activeSession;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public Horse getHorse() {
        return horse;
    }

    public void setHorse(Horse horse) {
        this.horse = horse;
    }

    public static ICERequest create(String userMessage, Horse horse,
                                    android.location.Location location, ActiveSession activeSession) {
        ICERequest request = new ICERequest();
        request.setActiveSession(activeSession);
        // The author is the active user read from the app preferences at call time, not a
        // parameter.
        request.setAuthor(PrefUtils.getActiveUser(SportHorseApp.getInstance()));
        // Stored in whole seconds: integer division drops the milliseconds, e.g. 1700000000999
        // becomes 1700000000.
        request.setDeviceTimestamp(System.currentTimeMillis() / 1000);
        request.setHorse(horse);
        // With no location, both coordinates stay null.
        if (location != null) {
            request.setLatitude(location.getLatitude());
            request.setLongitude(location.getLongitude());
        }
        request.setUserMessage(userMessage);
        return request;
    }
}
