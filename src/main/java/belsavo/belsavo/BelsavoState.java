/*
 * Holds a Belsavo player's now-playing state parsed from JSON with Gson, and turns it into media
 * session metadata with album art fetched over HTTP. The JSON constructor parses into a temporary
 * instance and copies it in through update(). update() sets empty or "undefined" text to null and
 * a null status to STOP. It fetches art only when the URI changes or no bitmap is held, and
 * decodes it in two passes to downsample toward 512 pixels. init() downloads the art at full size
 * instead. All network reads run on the calling thread.
 */
package belsavo.belsavo;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class BelsavoState {
    /**
     * Maps Belsavo's JSON status strings to media session playback states.
     */
    public enum PlayStatus {
        @SerializedName("play") PLAY(PlaybackStateCompat.STATE_PLAYING),
        @SerializedName("pause") PAUSE(PlaybackStateCompat.STATE_PAUSED),
        @SerializedName("stop") STOP(PlaybackStateCompat.STATE_STOPPED);

        /**
         * Holds the PlaybackStateCompat code that a media session expects for this status.
         */
        public int state;
        PlayStatus(int state) {
            this.state = state;
        }
    }
    /**
     * update() replaces this with STOP whenever the incoming status is null.
     */
    private PlayStatus status = PlayStatus.PLAY;
    private String title = null;
    private String artist = null;
    private String album = null;
    private int position;
    public boolean disableUiControls = false;

    @SerializedName("albumart")
    private String albumartUri = null;
    /**
     * Transient fields are skipped by Gson, so a parsed instance never carries a bitmap or host.
     */
    private transient Bitmap albumart = null;

    /**
     * Set only by the JSON constructor; used to resolve relative album-art paths.
     */
    private transient String host = null;

    public BelsavoState(){
    }

    public BelsavoState(String stateJson, String host) {
        Gson gson = new Gson();
        // Must be set before update(), because update() builds the art URL from it.
        this.host = host;
        // The parsed copy has no bitmap, so any non-null albumartUri takes update()'s download
        // branch.
        update(gson.fromJson(stateJson, BelsavoState.class));
    }

    /**
     * On a malformed address or a failed download the error is logged and albumart keeps its
     * previous value.
     */
    public void init(){
        URL imageUrl = null;

        if (albumartUri != null) {
            // Absolute URLs are used as given, as in update().
            String address = albumartUri.startsWith("http") ? albumartUri : "http://" + host + albumartUri;
            try {
                imageUrl = new URL(address);
                InputStream in = imageUrl.openConnection().getInputStream();
                albumart = BitmapFactory.decodeStream(in);
                in.close();
            } catch (MalformedURLException e) {
                Log.i("BelsavoState", "Unable to fetch albumart: Invalid address " + address);
            } catch (IOException e) {
                Log.i("BelsavoState", "Unable to fetch albumart: Couldn't download");
                e.printStackTrace();
            }
        }
    }

    public String getTitle(){
        return title;
    }

    public PlayStatus getStatus(){
        return status;
    }

    public String getArtist(){
        return artist;
    }

    public String getAlbum(){
        return album;
    }

    public String getAlbumartUri(){
        return albumartUri;
    }

    public Bitmap getAlbumart(){
        return albumart;
    }

    public MediaMetadataCompat getMetadata(){
        MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder();

        if(title != null && !title.equals("") && !title.equals("undefined")) {
            metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        }

        if(artist != null && !artist.equals("") && !artist.equals("undefined")){
            metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
        }

        if(album != null && !album.equals("") && !album.equals("undefined")) {
            metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
        }

        // Passed exactly as received, so it may be a host-relative path rather than a full URL.
        if(albumartUri != null) {
            metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, albumartUri);
        }

        if(albumart != null){
            metaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumart);
        }

        return metaBuilder.build();
    }

    public void update(BelsavoState newState){
        // Copied unconditionally, unlike the text fields that are filtered below.
        disableUiControls = newState.disableUiControls;

        if(newState.getTitle() != null && !newState.getTitle().equals("undefined") && !newState.getTitle().equals("")) {
            title = newState.getTitle();
        } else {
            title = null;
        }

        if(newState.getArtist() != null && !newState.getArtist().equals("undefined") && !newState.getArtist().equals("")) {
            artist = newState.getArtist();
        } else{
            artist = null;
        }

        if(newState.getStatus() != null){
            status = newState.getStatus();
        } else {
            status = PlayStatus.STOP;
        }

        if(newState.getAlbum() != null && !newState.getAlbum().equals("undefined") && !newState.getAlbum().equals("")){
            album = newState.getAlbum();
        } else {
            album = null;
        }

        // Example: the same URI with a bitmap held skips the fetch; the same URI with a null
        // bitmap, as after a failed download, retries it. A null incoming URI keeps both the old
        // URI and the bitmap.
        if(newState.getAlbumartUri() != null && (!newState.getAlbumartUri().equals(albumartUri) || albumart == null)) {
            albumartUri = newState.getAlbumartUri();

            // Reuses a ready bitmap to avoid a download; instances built by Gson never supply one.
            if(newState.getAlbumart() != null){
                albumart = newState.getAlbumart();
            } else {
                URL imageUrl = null;
                try {
                    // Absolute URLs are used as given; other paths are resolved against the
                    // Belsavo host.
                    if(albumartUri.startsWith("http")) {
                        imageUrl = new URL(albumartUri);
                    } else {
                        imageUrl = new URL("http://" + host + albumartUri);
                    }
                    // First pass reads only the image size to pick a downsampling factor
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    InputStream bounds = imageUrl.openConnection().getInputStream();
                    BitmapFactory.decodeStream(bounds, null, options);
                    bounds.close();

                    int desiredX = 512;
                    int desiredY = 512;

                    int sampleSize = calculateInSampleSize(options, desiredX, desiredY);

                    // Fresh options clear inJustDecodeBounds so pixels are decoded. A second
                    // connection is opened because the first stream was already read.
                    options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;

                    InputStream pixels = imageUrl.openConnection().getInputStream();
                    albumart = BitmapFactory.decodeStream(pixels, null, options);
                    pixels.close();
                } catch (MalformedURLException e) {
                    Log.i("BelsavoState", "Unable to fetch albumart: Invalid address");
                } catch (IOException e) {
                    Log.i("BelsavoState", "Unable to fetch albumart: Couldn't download");
                    e.printStackTrace();
                } catch (OutOfMemoryError oome) {
                    // On running out of memory, falls back to a bundled default image.
                    albumart = BitmapFactory.decodeResource(Resources.getSystem(), R.drawable.default_albumart);
                }
            }
        }
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the request.
     * Example: 2000x1500 with 512x512 gives halves 1000x750, which pass at 1; at 2, 500 fails, so
     * the result is 2 and the decode is 1000x750. For 600x400, 200 fails at once, so the result
     * stays 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images already within both limits, or with unknown (negative) bounds, keep a sample size
        // of 1.
        if (height > reqHeight || width > reqWidth) {

            int halfHeight = height / 2;
            int halfWidth = width / 2;


            // Testing the halves means the chosen size never shrinks either side below the
            // requested dimension.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
