package at.ralnelio.abfallguide.model;

/**
 * Interface for media elements (images and videos)
 *
 */
public interface MediaElement {

    /**
     * @return the url of a preview image, which may or may not be the same as the image url
     */
    public String getPreviewUrl();

    /**
     * @return true this media item is a video, false if it's a normal image
     */
    public boolean isVideo();

    public String getTitle();

    public String getCopyright();


}
