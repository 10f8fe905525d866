/*
 * Lists the device's external storage and answers the IFileInteractionListener calls of a
 * FileViewInteractionHub that it builds around itself; the hub is also the progress listener of a
 * FileOperationHelper. The hub owns the current path and the selection. This fragment owns the
 * entry list, which it rebuilds from disk, sorts and pushes to the adapter on the UI thread. A
 * tapped file is returned as the pick result, cast through the static HTTP server, or handed to a
 * viewer app. Copy, move, paste and delete pass straight to the helper.
 */
package calsavo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gmail.orrett3.cloudbrowse.Main;
import com.gmail.orrett3.cloudbrowse.R;
import com.gmail.orrett3.cloudbrowse.Utility.CastSender;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.widgets.MiniController;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The device storage screen. While a cast device is connected and this screen shows, an HTTP
 * server on port 3005 serves device files by path, so media opened here goes to the device from
 * the Wi-Fi address.
 */
public class FileViewActivity extends Fragment implements IFileInteractionListener {
	/**
	 * The server listens on this port and the cast URLs built in onPick name the same port, so the
	 * two always match.
	 */
	private static final int HTTP_PORT = 3005;
	/**
	 * Static, so one server is shared by every instance of this screen; null means nothing is
	 * being served.
	 */
	private static AsyncHttpServer sHttpServer;

	private View rootView;
	private ArrayAdapter<FileInfo> mAdapter;
	/**
	 * Entries of the current folder. This is the same list object the adapter shows, so the screen
	 * updates by rebuilding it in place and then calling onDataChanged.
	 */
	private final ArrayList<FileInfo> mFileNameList = new ArrayList<FileInfo>();
	private FileViewInteractionHub mFileViewInteractionHub;
	private FileIconHelper mFileIconHelper;
	private FileOperationHelper mFileOperationHelper;
	private VideoCastManager mCastMngr;
	private MiniController mMini;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken in onCreate because onCreateView needs it at once to attach the mini controller.
		mCastMngr = CastSender.getVideoCastManager(getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.file_explorer_list, container, false);
		mMini = (MiniController) rootView.findViewById(R.id.miniController1);
		mCastMngr.addMiniController(mMini);

		mFileIconHelper = new FileIconHelper(getContext());
		// The hub is built only after the layout is inflated, because its constructor finds the
		// list and the bar views through getViewById.
		mFileViewInteractionHub = new FileViewInteractionHub(this);
		// The hub doubles as the helper's progress listener, so finished copies, moves and deletes
		// refresh the list through it.
		mFileOperationHelper = new FileOperationHelper(mFileViewInteractionHub);
		mAdapter = new FileListAdapter(getContext(), R.layout.file_browser_item, mFileNameList,
				mFileViewInteractionHub, mFileIconHelper);
		((ListView) rootView.findViewById(R.id.file_path_list)).setAdapter(mAdapter);

		String root = Environment.getExternalStorageDirectory().getPath();
		mFileViewInteractionHub.setRootPath(root);
		// Root and current path start equal, so a back press on the first folder returns false
		// unless a selection or a pending operation takes it.
		mFileViewInteractionHub.setCurrentPath(root);
		String action = getActivity().getIntent().getAction();
		// When the screen is opened by a pick or get-content request it enters Pick mode, and
		// tapping a file then returns that file as the result.
		if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
			mFileViewInteractionHub.setMode(FileViewInteractionHub.Mode.Pick);
		}
		mFileViewInteractionHub.refreshFileList();

		CastSender.addCastConsumer(this);
		if (mCastMngr.isConnected()) {
			startHttpServer();
		}
		setHasOptionsMenu(true);
		((Main) getActivity()).setFileInteractionHub(mFileViewInteractionHub);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		CastSender.removeCastConsumer();
		// Stopping the server together with the view means files are served only while this screen
		// exists.
		stopHttpServer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mCastMngr.removeMiniController(mMini);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.file_browser, menu);
		mCastMngr.addMediaRouterButton(menu, R.id.media_route_menu_item);
		mFileViewInteractionHub.onCreateOptionsMenu(menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		mFileViewInteractionHub.onPrepareOptionsMenu(menu);
	}

	public boolean onBackPressed() {
		return mFileViewInteractionHub.onBackPressed();
	}

	/**
	 * Serves GET /<absolute path> with that file. Does nothing while already serving.
	 */
	public void startHttpServer() {
		if (sHttpServer != null) {
			return;
		}
		sHttpServer = new AsyncHttpServer();
		sHttpServer.get("/.*", new HttpServerRequestCallback() {
			@Override
			public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
				// The request path is URL-decoded back into an absolute path. For example,
				// /storage/My%20Song.mp3 sends the file /storage/My Song.mp3, matching the
				// encoding that onPick applies.
				response.sendFile(new File(Uri.decode(request.getPath())));
			}
		});
		sHttpServer.listen(HTTP_PORT);
	}

	public static void stopHttpServer() {
		if (sHttpServer != null) {
			sHttpServer.stop();
			sHttpServer = null;
		}
	}

	@Override
	public void onPick(FileInfo f) {
		// Pick mode comes before casting: the file goes back as a file Uri result and the hosting
		// activity closes.
		if (mFileViewInteractionHub.getMode() == FileViewInteractionHub.Mode.Pick) {
			getActivity().setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(f.filePath))));
			getActivity().finish();
			return;
		}
		String mime = IntentBuilder.getMimeType(f.fileName);
		// Media is recognised by a substring of the MIME type, so image/jpeg or video/mp4 is cast,
		// while the wildcard type given for unknown extensions never is.
		if (mCastMngr.isConnected() && (mime.contains("audio") || mime.contains("video") || mime.contains("image"))) {
			mMini.setVisibility(View.GONE);
			WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// The phone's Wi-Fi IPv4 address, as a dotted string, is the host the cast device is
			// given for this server.
			String address = Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());
			// Slashes are left unescaped so the path keeps its shape, and other characters are
			// percent-encoded; the server callback decodes them again.
			CastSender.sendMedia(f, "http://" + address + ":" + HTTP_PORT + Uri.encode(f.filePath, "/"), this);
		} else {
			IntentBuilder.viewFile(getContext(), f.filePath);
		}
	}

	@Override
	public boolean onRefreshFileList(String path, FileSortHelper sort) {
		// listFiles returns null for an unreadable path or a non-folder; in that case the old list
		// stays as it was and false is returned.
		File[] files = new File(path).listFiles();
		if (files == null) {
			return false;
		}
		mFileNameList.clear();
		for (File file : files) {
			// Hidden entries, such as names that start with a dot, are left out of the list.
			if (!file.isHidden()) {
				FileInfo info = new FileInfo();
				info.fileName = file.getName();
				info.filePath = file.getPath();
				info.IsDir = file.isDirectory();
				info.fileSize = file.length();
				info.ModifiedDate = file.lastModified();
				mFileNameList.add(info);
			}
		}
		sortCurrentList(sort);
		return true;
	}

	@Override
	public void sortCurrentList(FileSortHelper sort) {
		// Sorts the shared list in place and only then notifies the adapter.
		Collections.sort(mFileNameList, sort.getComparator());
		onDataChanged();
	}

	@Override
	public void onDataChanged() {
		// Adapter notifications have to happen on the UI thread, so posting here lets callers on
		// any thread use this method.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public boolean createNewFolder(String name) {
		// The folder is created in the hub's current path. On success the folder is listed again,
		// so the new entry appears in its sorted place.
		if (!mFileOperationHelper.createFolder(mFileViewInteractionHub.getCurrentPath(), name)) {
			return false;
		}
		mFileViewInteractionHub.refreshFileList();
		return true;
	}

	@Override
	public boolean rename(FileInfo f, String name) {
		if (!mFileOperationHelper.rename(f, name)) {
			return false;
		}
		mFileViewInteractionHub.refreshFileList();
		return true;
	}

	@Override
	public boolean deleteFile(ArrayList<FileInfo> files) {
		// Returns true once the background delete is queued, not when it finishes; the helper's
		// onFinish refreshes the list afterwards.
		return mFileOperationHelper.delete(files);
	}

	@Override
	public void copyFile(ArrayList<FileInfo> files, boolean moving) {
		mFileOperationHelper.copy(files, moving);
	}

	@Override
	public boolean paste(String path) {
		return mFileOperationHelper.paste(path);
	}

	@Override
	public boolean move(String path) {
		return mFileOperationHelper.endMove(path);
	}

	@Override
	public boolean canPaste() {
		return mFileOperationHelper.canPaste();
	}

	@Override
	public boolean isMoveState() {
		return mFileOperationHelper.isMoveState();
	}

	@Override
	public void clear() {
		mFileOperationHelper.clear();
	}

	/**
	 * Folders are left out; one file goes as ACTION_SEND, more as ACTION_SEND_MULTIPLE.
	 */
	@Override
	public void share(ArrayList<FileInfo> files) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (FileInfo f : files) {
			if (!f.IsDir) {
				uris.add(Uri.fromFile(new File(f.filePath)));
			}
		}
		if (uris.isEmpty()) {
			return;
		}
		Intent intent;
		if (uris.size() == 1) {
			// A single file keeps the MIME type of its extension, while several files are sent
			// with the wildcard type.
			intent = new Intent(Intent.ACTION_SEND).setType(IntentBuilder.getMimeType(uris.get(0).getPath()));
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		} else {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*");
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		startActivity(Intent.createChooser(intent, getString(R.string.menu_share)));
	}

	/**
	 * The files are already on the device.
	 */
	@Override
	public boolean shouldHideMenu(int id) {
		return id == R.id.menu_download;
	}

	@Override
	public void downloadFile(FileInfo fileInfo) {
	}

	@Override
	public void batchDownload(ArrayList<FileInfo> files) {
	}

	@Override
	public boolean onOperation(int id) {
		return false;
	}

	@Override
	public boolean onNavigation(String path) {
		return false;
	}

	@Override
	public FileInfo getItem(int pos) {
		return mFileNameList.get(pos);
	}

	@Override
	public int getItemCount() {
		return mFileNameList.size();
	}

	@Override
	public String getRealPath(String displayPath) {
		// Device paths are shown as they are, so display paths and real paths are the same string
		// on this screen.
		return displayPath;
	}

	@Override
	public String getDisplayPath(String path) {
		return path;
	}

	@Override
	public FileIconHelper getFileIconHelper() {
		return mFileIconHelper;
	}

	@Override
	public Collection<FileInfo> getAllFiles() {
		// Returns the live list, so select all in the hub sets Selected on the very entries that
		// are shown.
		return mFileNameList;
	}

	@Override
	public void addSingleFile(FileInfo file) {
		mFileNameList.add(file);
		onDataChanged();
	}

	@Override
	public View getViewById(int id) {
		return rootView.findViewById(id);
	}

	@Override
	public void runOnUiThread(Runnable runnable) {
		// Uses getActivity directly, so this method needs the fragment to be attached.
		getActivity().runOnUiThread(runnable);
	}
}
