/*
 * This Realm model keeps the signed-in man's profile as a single row whose primary key stays 0.
 * Bean getters and setters expose each field. setProfile copies another instance's values into
 * this one field by field, leaving the key alone, so a freshly loaded profile replaces the stored
 * row's content without moving it. getProfile returns the instance itself, so Kotlin sees a
 * profile property that reads as this object and writes as a copy. toString lists the identity
 * fields, photos and coins.
 */
package net.zalriza.app.models;

import androidx.annotation.Nullable;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The signed-in man's own profile. Written in Java with bean accessors, as its callers use both the
 * property and the getX/setX forms.
 */
public class RealmOwnMaleProfile extends RealmObject {
    /**
     * The single own-profile row is kept under key 0, so every profile read from the server
     * updates that row whatever its id.
     */
    @PrimaryKey
    private int key;
    /**
     * The man's id as it comes in a profile, separate from the fixed key.
     */
    private int id;
    private String firstName = "";
    private String lastName = "";
    private String email = "";
    private String birthday = "";
    private String country = "";
    /**
     * Unlike the other text fields, city has no empty-string default and may be null.
     */
    private String city;
    private Integer profilePhoto;
    private RealmList<Integer> photos = new RealmList<>();
    private String occupation = "";
    private String character = "";
    private int coins;
    private boolean isOnline;
    private boolean isChating;
    private boolean isStreaming;
    private boolean isFacebookConnected;
    private boolean emailNotifications;
    private boolean pushNotifications;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getBirthday() { return birthday; }
    public void setBirthday(String birthday) { this.birthday = birthday; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    /** Null without a photo; Kotlin callers then take PhotoType.url(Int?). */
    @Nullable public Integer getProfilePhoto() { return profilePhoto; }
    public void setProfilePhoto(Integer profilePhoto) { this.profilePhoto = profilePhoto; }
    public RealmList<Integer> getPhotos() { return photos; }
    public void setPhotos(RealmList<Integer> photos) { this.photos = photos; }
    public String getOccupation() { return occupation; }
    public void setOccupation(String occupation) { this.occupation = occupation; }
    public String getCharacter() { return character; }
    public void setCharacter(String character) { this.character = character; }
    public int getCoins() { return coins; }
    public void setCoins(int coins) { this.coins = coins; }
    /**
     * The "is" prefix makes Kotlin see this getter as the property isOnline, just as with
     * isChating, isStreaming and isFacebookConnected.
     */
    public boolean isOnline() { return isOnline; }
    public void setOnline(boolean online) { isOnline = online; }
    public boolean isChating() { return isChating; }
    public void setChating(boolean chating) { isChating = chating; }
    public boolean isStreaming() { return isStreaming; }
    public void setStreaming(boolean streaming) { isStreaming = streaming; }
    public boolean isFacebookConnected() { return isFacebookConnected; }
    public void setFacebookConnected(boolean facebookConnected) { isFacebookConnected = facebookConnected; }
    /**
     * This boolean getter uses the "get" prefix, so Kotlin sees it as emailNotifications, like
     * pushNotifications.
     */
    public boolean getEmailNotifications() { return emailNotifications; }
    public void setEmailNotifications(boolean emailNotifications) { this.emailNotifications = emailNotifications; }
    public boolean getPushNotifications() { return pushNotifications; }
    public void setPushNotifications(boolean pushNotifications) { this.pushNotifications = pushNotifications; }

    public RealmOwnMaleProfile getProfile() { return this; }

    /**
     * Copies every field of the given profile into this one; null, or this one itself, leaves it unchanged.
     */
    public void setProfile(RealmOwnMaleProfile profile) {
        // The self check matters because photos is set to null before it is copied. Copying from
        // itself would read that null and lose the list.
        if (profile == null || profile == this) return;
        id = profile.id;
        firstName = profile.firstName;
        lastName = profile.lastName;
        email = profile.email;
        birthday = profile.birthday;
        country = profile.country;
        city = profile.city;
        profilePhoto = profile.profilePhoto;
        // Photos becomes a new RealmList holding the same ids rather than the source's list; a
        // null source list leaves it null.
        photos = null;
        if (profile.photos != null) {
            photos = new RealmList<>();
            photos.addAll(profile.photos);
        }
        occupation = profile.occupation;
        character = profile.character;
        coins = profile.coins;
        isOnline = profile.isOnline;
        isChating = profile.isChating;
        isStreaming = profile.isStreaming;
        isFacebookConnected = profile.isFacebookConnected;
        emailNotifications = profile.emailNotifications;
        pushNotifications = profile.pushNotifications;
    }

    @Override
    public String toString() {
        // City, occupation, character and the flags are left out, and email is printed without
        // quotes.
        return "RealmOwnMaleProfile(id=" + id + ", firstName='" + firstName + "', lastName='" + lastName + "', email=" + email
                + ", birthday='" + birthday + "', country='" + country + "', profilePhoto=" + profilePhoto + ", photos=" + photos
                + ", coins=" + coins + ")";
    }
}
