/*
 * Runs shared files through a background upload. Each start command turns the intent's stream Uris
 * into local file paths, shows an ongoing notification listing their names, and hands a path array
 * to the upload loader picked by the cloud-service extra. The util objects given to the loaders
 * get this service as their context. setUpdatedNotiInfo lets other code change what onDestroy
 * shows; without it, onDestroy marks the same notification complete and shows a toast.
 */
package com.gmail.orrett3.cloudbrowse.Utility;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.OpenableColumns;
import android.widget.Toast;

import com.gmail.orrett3.cloudbrowse.Bitcasa.BitcasaUtil;
import com.gmail.orrett3.cloudbrowse.Box.BoxUtil;
import com.gmail.orrett3.cloudbrowse.Drive.DriveUtil;
import com.gmail.orrett3.cloudbrowse.Dropbox.AsyncFileLoader;
import com.gmail.orrett3.cloudbrowse.Dropbox.DBUtil;
import com.gmail.orrett3.cloudbrowse.OneDrive.OneDriveUtil;
import com.gmail.orrett3.cloudbrowse.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;

public class UploaderService extends Service {
    
    /**
     * Replaced on each start command and read by onDestroy, which needs at least one start to have
     * run.
     */
    private Notification noti;
    /**
     * Both stay null unless setUpdatedNotiInfo is called; a non-null title makes onDestroy build a
     * new notification from them instead of showing the toast.
     */
    private String updatedNotiText = null;
    private String updatedNotiTitle = null;
    private int notificationId;
    
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
    
    public void setUpdatedNotiInfo(final String title, final String text) {
        updatedNotiTitle = title;
        updatedNotiText = text;
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Id falls in 0..999; it is chosen once per service, so a later start replaces the one
        // notification that onDestroy completes.
        if (noti == null) notificationId = (int) (new Random().nextFloat() * 1000);
        final String cloudService = intent.getStringExtra(Constants.CLOUD_SERVICE);
        
        final ArrayList<Uri> files = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Three leading slots hold the upload marker, target path and access token, then one slot
        // per file: two Uris give a length-5 array with files at indexes 3 and 4.
        final String[] filePaths = new String[files.size() + 3];
        filePaths[0] = Constants.UPLOAD;
        filePaths[1] = intent.getStringExtra(Constants.CURRENT_PATH);
        filePaths[2] = intent.getStringExtra(Constants.ACCESS_TOKEN);
        noti = new Notification(this).setupNotification("Uploading file(s)", null, R.drawable.ic_launcher_new).setIndefinite();
        String contentText = "";
        for (int i = 0; i < files.size(); i++) {
            // startId keeps the copies from separate starts in separate cache folders.
            final String path = localPath(files.get(i), startId);
            filePaths[i + 3] = path;
            // Each name is prefixed with a newline, so the text begins with a line break.
            contentText += "\n" + new File(path).getName();
            noti.addInboxStyleText(new File(path).getName());
        }
        noti.setContentText(contentText).showNotification(notificationId);
        
        Toast.makeText(this, "Upload started", Toast.LENGTH_SHORT).show();
        
        // A cloud-service value that matches none of these constants starts no loader.
        if (cloudService.equals(Constants.DROPBOX)) {
            new AsyncFileLoader(new DBUtil(null, this), null).execute(filePaths);
        } else if (cloudService.equals(Constants.BOX)) {
            new com.gmail.orrett3.cloudbrowse.Box.AsyncFileLoader(new BoxUtil(null, this), null).execute(filePaths);
        } else if (cloudService.equals(Constants.DRIVE)) {
            new com.gmail.orrett3.cloudbrowse.Drive.AsyncFileLoader(new DriveUtil(null, this), null).execute(filePaths);
        } else if (cloudService.equals(Constants.ONE)) {
            new com.gmail.orrett3.cloudbrowse.OneDrive.AsyncFileLoader(new OneDriveUtil(null, this), null).execute(filePaths);
        } else if (cloudService.equals(Constants.BITCASA)) {
            new com.gmail.orrett3.cloudbrowse.Bitcasa.AsyncFileLoader(new BitcasaUtil(null, this), null).execute(filePaths);
        }
        
        // Restarted after its process was killed, the service gets its intent again, never null.
        return START_REDELIVER_INTENT;
    }
    
    /**
     * A file Uri's path; a content Uri names no file, so its content is copied into the cache
     * under its display name, and that copy is the path.
     */
    private String localPath(final Uri uri, final int startId) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Kept as the name when the provider gives no display name.
        String name = uri.getLastPathSegment();
        final Cursor c = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
        if (c != null) {
            if (c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
            c.close();
        }
        // getName drops any directory parts of the display name, so the copy stays inside the
        // cacheDir/startId folder.
        final File copy = new File(new File(getCacheDir(), String.valueOf(startId)), new File(name).getName());
        try {
            copy.getParentFile().mkdirs();
            final InputStream in = getContentResolver().openInputStream(uri);
            final OutputStream out = new FileOutputStream(copy);
            final byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, so the > 0 test ends the loop there.
            for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A copy that failed part way is deleted.
            copy.delete();
        }
        return copy.getPath();
    }
    
    @Override
    public void onDestroy() {
        // This title only shows when no updated title was set; otherwise noti is replaced on the
        // next line and the toast is skipped.
        noti.setTitle("Upload Complete");
        if (updatedNotiTitle != null) {
            noti = new Notification(this).setupNotification(updatedNotiTitle, updatedNotiText, R.drawable.ic_launcher);
        } else {
            Toast.makeText(this, "Upload complete", Toast.LENGTH_SHORT).show();
        }
        // Uses the id chosen on the first start, so it acts on the notification those starts
        // showed.
        noti.removeProgress(notificationId);
        super.onDestroy();
    }
    
}
