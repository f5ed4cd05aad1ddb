package be.raldavex.dkvbelgium.service;

/**
 * Gson fills pictureUrl, the address of the stored picture, from the reply.
 */
public class PutUserPictureResponse {
    private String pictureUrl;

    public String getPictureUrl() {
        return pictureUrl;
    }
}
