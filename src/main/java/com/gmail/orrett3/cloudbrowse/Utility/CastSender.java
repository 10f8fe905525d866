/*
 * Casts media to a connected receiver through one static VideoCastManager shared by every caller.
 * initialize creates and configures the manager once and rebinds it to the newest context, while
 * getVideoCastManager hands it out. sendMedia builds metadata on a worker thread, then posts
 * loadMedia back to the UI thread through the interaction listener. addCastConsumer ties
 * connection events to a FileViewActivity's HTTP server and removeCastConsumer detaches that
 * consumer, so initialize must run before either of them.
 */
package com.gmail.orrett3.cloudbrowse.Utility;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.io.IOException;
import java.util.HashMap;

import calsavo.FileInfo;
import calsavo.FileViewActivity;
import calsavo.IFileInteractionListener;
import calsavo.IntentBuilder;

public class CastSender {
    /**
     * Created at most once per process; later initialize calls only swap its context, so the
     * features are enabled a single time.
     */
    private static VideoCastManager mCastMngr = null;
    private static VideoCastConsumerImpl castListener;
    /**
     * Overwritten by both initialize and getVideoCastManager; the app-status toast in
     * addCastConsumer uses whichever context was stored last.
     */
    private static Context mContext;
    /**
     * Set inside sendMedia's worker thread and read by its UI-thread task, so a second overlapping
     * sendMedia call replaces it for both.
     */
    private static IFileInteractionListener listener;

    public static void initialize(Context context){
        mContext = context;
        if (mCastMngr == null) {
            mCastMngr = VideoCastManager.initialize(mContext, "CC1AD845", null, null);
            // The flags are OR-ed into one mask, turning on notification, lock-screen controls and
            // debug logging together.
            mCastMngr.enableFeatures(
                    VideoCastManager.FEATURE_NOTIFICATION |
                    VideoCastManager.FEATURE_LOCKSCREEN |
                            VideoCastManager.FEATURE_DEBUGGING);
        }
        // Runs on every call, even when the manager already exists, so the manager follows the
        // current context.
        mCastMngr.setContext(mContext);
    }

    /**
     * Returns the stored manager or asks the library for its instance; if that throws
     * CastException the trace is printed and null is returned.
     */
    public static VideoCastManager getVideoCastManager(Context context){
        mContext = context;
        if(mCastMngr == null){
            try {
                mCastMngr = VideoCastManager.getInstance();
            } catch (CastException e) {
                e.printStackTrace();
            }
        }
        return mCastMngr;
    }

    public static void sendMedia(final FileInfo file, final String url, IFileInteractionListener mFileInteractionListener){
        // A worker thread is used because setDataSource on a URL reads over the network, which
        // Android does not allow on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener = mFileInteractionListener;
                // The MIME type comes from the file name's extension and picks the metadata branch
                // below; a type matching none of audio, image or video leaves metadata null.
                String mimeType = IntentBuilder.getMimeType(file.fileName);

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                if(mimeType.contains("audio")) {
                    // A URL containing ":3005" makes the retriever read the file at file.filePath
                    // directly; any other URL is read remotely with no extra headers.
                    if (url.contains(":3005")) {
                        retriever.setDataSource(file.filePath);
                    } else {
                        retriever.setDataSource(url, new HashMap<String, String>());
                    }
                }

                MediaMetadata metadata = null;

                if(mimeType.contains("audio")){
                    metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);

                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String albumArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                    // Missing tags become empty strings rather than being left unset.
                    if(artist == null) {
                        metadata.putString(MediaMetadata.KEY_ARTIST, "");
                    } else {
                        metadata.putString(MediaMetadata.KEY_ARTIST,artist);
                    }

                    if(album == null){
                        metadata.putString(MediaMetadata.KEY_ALBUM_TITLE, "");
                    } else {
                        metadata.putString(MediaMetadata.KEY_ALBUM_TITLE, album);
                    }

                    if(albumArtist == null){
                        metadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, "");
                    } else {
                        metadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, albumArtist);
                    }

                    if(title == null){
                        // Without a title tag the name minus its last extension is used, e.g.
                        // "track.01.mp3" gives "track.01".
                        metadata.putString(MediaMetadata.KEY_TITLE, file.fileName.substring(0, file.fileName.lastIndexOf(".")));
                    } else {
                        metadata.putString(MediaMetadata.KEY_TITLE, title);
                    }
                    metadata.putString(MediaMetadata.KEY_SUBTITLE, file.fileName);
                    metadata.putString(MediaMetadata.KEY_STUDIO, "");

                    String trackNum = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                    // A track number that fails to parse as an integer is logged and skipped,
                    // leaving the rest of the metadata intact.
                    if(trackNum != "null" && trackNum != null) {
                        try {
                            metadata.putInt(MediaMetadata.KEY_TRACK_NUMBER,Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER)));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                } else if(mimeType.contains("image")){
                    metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);

                    metadata.putString(MediaMetadata.KEY_TITLE, file.fileName.substring(0, file.fileName.lastIndexOf(".")));
                    metadata.putString(MediaMetadata.KEY_SUBTITLE, file.fileName);
                    metadata.putString(MediaMetadata.KEY_STUDIO, "");
                } else if(mimeType.contains("video")){
                    metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

                    metadata.putString(MediaMetadata.KEY_TITLE, file.fileName.substring(0, file.fileName.lastIndexOf(".")));
                    metadata.putString(MediaMetadata.KEY_SUBTITLE, file.fileName);
                    metadata.putString(MediaMetadata.KEY_STUDIO, "");
                }
                try {
                    // Released before MediaInfo is built, whichever branch ran.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if(metadata != null) {
                    //use a fixed image as artwork
                    metadata.addImage(new WebImage(Uri.parse("https://lh6.ggpht.com/PPeZZpBssY2gdTi2U80BqwnKO2n3WSRgR-yYVRxyxTZN7G5tGYd7usl4M1QepBk3xw=w300-rw")));
                    metadata.addImage(new WebImage(Uri.parse("https://lh6.ggpht.com/PPeZZpBssY2gdTi2U80BqwnKO2n3WSRgR-yYVRxyxTZN7G5tGYd7usl4M1QepBk3xw=w300-rw")));
                }

                // The buffered stream type marks the content as a finite file rather than a live
                // stream.
                final MediaInfo info = new MediaInfo.Builder(url)
                        .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setMetadata(metadata)
                        .setContentType(mimeType)
                        .build();
                // The cast manager is called on the UI thread, reached through the listener's
                // runOnUiThread.
                listener.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Starts playback at position 0 with autoplay on; with no connected
                            // device the exception is caught and the user sees a toast instead.
                            mCastMngr.loadMedia(info, true, 0);
                        } catch (NullPointerException | TransientNetworkDisconnectionException | NoConnectionException e) {
                            e.printStackTrace();
                            Toast.makeText(listener.getContext(), "Cast failed: no cast device connected", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }


    /**
     * Requires initialize to have run, since it registers on mCastMngr. Each call replaces
     * castListener, so removeCastConsumer detaches only the most recent consumer.
     */
    public static void addCastConsumer(final FileViewActivity viewActivity){
        castListener = new VideoCastConsumerImpl(){
            @Override
            public void onDisconnected() {
                super.onDisconnected();
                if(viewActivity != null) {
                    // The server is stopped through a static method, so the activity reference is
                    // only checked for null here.
                    FileViewActivity.stopHttpServer();
                }
            }

            @Override
            public void onConnected() {
                // Connect and disconnect bracket the activity's HTTP server, so it runs only while
                // a cast session is connected.
                super.onConnected();
                if(viewActivity != null) {
                    viewActivity.startHttpServer();
                }
            }

            @Override
            public void onApplicationStatusChanged(String appStatus) {
                super.onApplicationStatusChanged(appStatus);
                Log.i("App Status", appStatus);
                // Every receiver status change is both logged and shown to the user.
                Toast.makeText(mContext, appStatus, Toast.LENGTH_SHORT).show();
            }
        };
        mCastMngr.addVideoCastConsumer(castListener);
    }

    public static void removeCastConsumer(){
        mCastMngr.removeVideoCastConsumer(castListener);
    }

}
