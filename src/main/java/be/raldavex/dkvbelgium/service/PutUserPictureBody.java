package be.raldavex.dkvbelgium.service;

/**
 * The picture as Base64 text, written by Gson as picture.
 */
public class PutUserPictureBody {
    private String picture;

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
