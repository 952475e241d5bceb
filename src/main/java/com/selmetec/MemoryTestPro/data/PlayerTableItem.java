/*
 * Holds one player row behind null-tolerant accessors: string setters and getters swap null for an
 * empty string, the name is stored upper-case and the location lower-case, and a null registration
 * date becomes the current time. Stars and country read as zero when null; score starts at zero,
 * but its getter returns whatever was last set, null included.
 */
package com.selmetec.MemoryTestPro.data;

import com.agilefusion.game.data.BaseDataItem;

/**
 * Item mapping a row of the players table.
 */
public class PlayerTableItem extends BaseDataItem {

    private String playerId;                //external player id
    private String name;
    private String location;
    private String twitter = "";
    private Long regdate = 0L;
    private String imageUrl;
    private Integer score = 0;
    private Integer stars = 0;
    private Integer country;


    public void setScore(Integer score) {
        this.score = score;
    }

    public Integer getScore() {
        return score;

    }
    public void setPlayerId(String playerId) {
        this.playerId = playerId == null ? "" : playerId;
    }

    public String getPlayerId() {
        return this.playerId == null ? "" : this.playerId;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
        // Converting after the null swap keeps toUpperCase from ever seeing null; e.g. "abc" is
        // stored as "ABC".
        this.name = this.name.toUpperCase();
    }

    public String getName() {
        return this.name == null ? "" : this.name;
    }

    public void setLocation(String location) {
        this.location = location == null ? "" : location;
        this.location = this.location.toLowerCase();
    }

    public String getLocation() {
        return this.location == null ? "" : this.location;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter == null ? "" : twitter;
    }

    public String getTwitter() {
        return this.twitter == null ? "" : this.twitter;
    }

    public void setRegdate(Long regdate) {
        // A null date is replaced by the current time in milliseconds at the moment of the call;
        // the getter's fallback applies only while the field itself is null.
        this.regdate = regdate == null ? System.currentTimeMillis() : regdate;
    }

    public Long getRegdate() {
        return this.regdate == null ? System.currentTimeMillis() : this.regdate;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl == null ? "" : imageUrl;
    }

    public String getImageUrl() {
        return this.imageUrl == null ? "" : this.imageUrl;
    }

    /**
     * Takes a primitive int, so stars cannot be set to null through this setter.
     */
    public void setStars(int stars) {
        this.stars = stars;
    }

    public Integer getStars() {
        return this.stars == null ? 0 : this.stars;
    }

    /**
     * Takes a primitive int, so once set, country can no longer be null.
     */
    public void setCountry(int country) {
        this.country = country;
    }

    public Integer getCountry() {
        return this.country == null ? 0 : this.country;
    }
}
