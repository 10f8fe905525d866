/*
 * Wraps a Box API client for a file browser: it lists a folder's items as FileInfo records,
 * creates, renames, deletes, copies, moves and shares items, and runs chained downloads and
 * uploads. Listing and FileInfo conversion share the cumulativePath field, which holds the last
 * folder id listed or the parent of the last file converted. Downloads and uploads take a Stack
 * and handle one item per call. Each request's completion callback calls the same method again
 * with what is left, so items run one after another until pop throws EmptyStackException and the
 * method returns false. Download progress goes to a Notification, while uploadFiles casts the
 * context to UploaderService to report and stop.
 */
package com.gmail.orrett3.cloudbrowse.Box;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.box.boxjavalibv2.BoxClient;
import com.box.boxjavalibv2.dao.BoxCollection;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.dao.BoxFolder;
import com.box.boxjavalibv2.dao.BoxResourceType;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.jsonentities.BoxSharedLinkRequestEntity;
import com.box.boxjavalibv2.requests.requestobjects.BoxFileRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderDeleteRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxItemCopyRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxItemRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxPagingRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxSharedLinkRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;
import com.gmail.orrett3.cloudbrowse.Utility.Constants;
import com.gmail.orrett3.cloudbrowse.Utility.Notification;
import com.gmail.orrett3.cloudbrowse.Utility.UploaderService;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.concurrent.TimeoutException;

import calsavo.FileInfo;
import calsavo.IntentBuilder;

public class BoxUtil
{
	private BoxClient boxClient;
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Starts empty. getFolderContents sets it to the listed folder's id, and getFileInfo sets it
	 * to a file's parent id.
	 */
	protected String cumulativePath;
	/**
	 * Every download target must resolve inside this folder; getDownloadTarget enforces that.
	 */
	private final String DOWNLOAD_FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Download";

	public BoxUtil(BoxClient client, Context c)
	{
		boxClient = client;
		cumulativePath = "";
		context = c;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Asks for up to 999 entries from offset 0 in a single request and does not page further. The
	 * extra fields are the ones getFileInfo reads, parent included. Box client exceptions go to
	 * the caller, unlike the other operations here, which print and swallow them.
	 */
	public ArrayList<FileInfo> getFolderContents(String id) throws BoxRestException, AuthFatalFailureException, BoxServerException
	{
		BoxPagingRequestObject requestObject = BoxPagingRequestObject.pagingRequestObject(999, 0);
		requestObject
				.getRequestExtras()
				.addField("item_collection")
				.addField("name")
				.addField("size")
				.addField("modified_at")
				.addField("type")
				.addField("version_number")
				.addField("size")
				.addField("parent");
		BoxCollection collection = boxClient.getFoldersManager().getFolderItems(id, requestObject);
		ArrayList<FileInfo> fileInfoList = new ArrayList<FileInfo>();
		// Web links, neither folder nor file, are left out.
		for (BoxTypedObject boxObj : collection.getEntries())
			if (boxObj instanceof BoxFolder || boxObj instanceof BoxFile)
				fileInfoList.add(getFileInfo(boxObj));
		// This is set after the loop, so the listed folder's id replaces the parent ids that
		// getFileInfo wrote while converting files.
		cumulativePath = id;
		return fileInfoList;
	}

	/**
	 * The type string "folder" picks the folder branch, and anything else is cast to BoxFile,
	 * which is why getFolderContents filters first. filePath holds the Box item id, not a local
	 * path. Size and date are unboxed, so an object fetched without those fields would throw
	 * NullPointerException. Only files get a Revision.
	 */
	public FileInfo getFileInfo(BoxTypedObject obj)
	{
		FileInfo mFileInfo = new FileInfo();
		if (obj.getType().matches("folder"))
		{
			BoxFolder folder = (BoxFolder) obj;
			mFileInfo.IsDir = true;
			mFileInfo.fileName = folder.getName();
			mFileInfo.filePath = folder.getId();
			mFileInfo.fileSize = folder.getSize().longValue();
			mFileInfo.ModifiedDate = folder.dateModifiedAt().getTime();
			mFileInfo.parentID = folder.getParent().getId();
			mFileInfo.canRead = true;
			mFileInfo.canWrite = true;
		}
		else
		{
			BoxFile file = (BoxFile) obj;
			mFileInfo.IsDir = false;
			mFileInfo.fileName = file.getName();
			mFileInfo.filePath = file.getId();
			mFileInfo.fileSize = file.getSize().longValue();
			mFileInfo.ModifiedDate = file.dateModifiedAt().getTime();
			mFileInfo.Revision = file.getVersionNumber();
			// Side effect: converting a file records its parent as the current location.
			cumulativePath = file.getParent().getId();
			mFileInfo.parentID = cumulativePath;
			mFileInfo.canRead = true;
			mFileInfo.canWrite = true;
		}
		return mFileInfo;
	}

	/**
	 * Returns a one-element list holding the new folder on success, and an empty list on any Box
	 * error, which is only printed. Callers can tell the two apart with isEmpty.
	 */
	public ArrayList<FileInfo> newFolder(String parentId, String folderName)
	{
		ArrayList<FileInfo> f = new ArrayList<FileInfo>();
		BoxFolderRequestObject object = new BoxFolderRequestObject();
		object
				.setName(folderName)
				.setParent(parentId);
		try
		{
			BoxFolder folder = boxClient.getFoldersManager().createFolder(object);
			f.add(getFileInfo(folder));
		}
		catch (BoxRestException e)
		{
			e.printStackTrace();
		}
		catch (BoxServerException e)
		{
			e.printStackTrace();
		}
		catch (AuthFatalFailureException e)
		{
			e.printStackTrace();
		}

		return f;
	}

	/**
	 * folderId is the Box id of either kind of item, and isFolder picks the folders or files
	 * manager. Failures are printed, and the caller gets no signal.
	 */
	public void rename(String folderId, String rename, boolean isFolder)
	{
		if (isFolder)
		{
			try
			{
				BoxFolderRequestObject object = new BoxFolderRequestObject();
				object.setName(rename);
				boxClient.getFoldersManager().updateFolderInfo(folderId, object);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			catch (BoxRestException e)
			{
				e.printStackTrace();
			}
			catch (BoxServerException e)
			{
				e.printStackTrace();
			}
			catch (AuthFatalFailureException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				BoxFileRequestObject object = new BoxFileRequestObject();
				object.setName(rename);
				boxClient.getFilesManager().updateFileInfo(folderId, object);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			catch (BoxRestException e)
			{
				e.printStackTrace();
			}
			catch (BoxServerException e)
			{
				e.printStackTrace();
			}
			catch (AuthFatalFailureException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void delete(FileInfo f)
	{
		if (f.IsDir)
		{
			try
			{
				// Recursive, so a folder that still has contents is deleted together with them.
				BoxFolderDeleteRequestObject object = BoxFolderDeleteRequestObject.deleteFolderRequestObject(true); //recursive = true
				boxClient.getFoldersManager().deleteFolder(f.filePath, object);
			}
			catch (BoxRestException e)
			{
				e.printStackTrace();
			}
			catch (BoxServerException e)
			{
				e.printStackTrace();
			}
			catch (AuthFatalFailureException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				boxClient.getFilesManager().deleteFile(f.filePath, null);
			}
			catch (BoxRestException e)
			{
				e.printStackTrace();
			}
			catch (BoxServerException e)
			{
				e.printStackTrace();
			}
			catch (AuthFatalFailureException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void copyPaste(FileInfo f, String copyto)
	{
		// copyto is the destination folder's Box id. The same request object serves both branches.
		BoxItemCopyRequestObject object = BoxItemCopyRequestObject.copyItemRequestObject(copyto);
		try
		{
			if (f.IsDir)
				boxClient.getFoldersManager().copyFolder(f.filePath, object);
			else
				boxClient.getFilesManager().copyFile(f.filePath, object);
		}
		catch (BoxRestException e)
		{
			e.printStackTrace();
		}
		catch (BoxServerException e)
		{
			e.printStackTrace();
		}
		catch (AuthFatalFailureException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Moves by changing the item's parent to moveTo. IsDir chooses the resource type sent with the
	 * update.
	 */
	public void move(FileInfo f, String moveTo)
	{
		try
		{
			if (f.IsDir)
				boxClient.getBoxItemsManager().updateItemInfo(
						f.filePath,
						BoxItemRequestObject.getRequestObject().setParent(moveTo),
						BoxResourceType.FOLDER);
			else
				boxClient.getBoxItemsManager().updateItemInfo
						(f.filePath,
						BoxItemRequestObject.getRequestObject().setParent(moveTo),
						BoxResourceType.FILE);
		}
		catch (BoxServerException e)
		{
			e.printStackTrace();
		}
		catch (BoxRestException e)
		{
			e.printStackTrace();
		}
		catch (AuthFatalFailureException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Each id is first shared as a file with "open" access. A BoxServerException, such as the one
	 * raised when the id belongs to a folder, triggers a retry as a folder. Only shareLink is set
	 * on each result. A failed folder retry still adds an entry with a null link, while REST or
	 * auth errors on the first try add nothing, so the result can be shorter than paths and
	 * indexes need not line up.
	 */
	public ArrayList<FileInfo> share(ArrayList<String> paths)
	{
		ArrayList<FileInfo> f = new ArrayList<FileInfo>();
		for (int i=0; i<paths.size(); i++)
		{
			try
			{
				FileInfo info = new FileInfo();
				info.shareLink = boxClient.getBoxItemsManager().createSharedLink(
						paths.get(i),
						BoxSharedLinkRequestObject.createSharedLinkRequestObject(new BoxSharedLinkRequestEntity("open")),
						BoxResourceType.FILE).getSharedLink().getUrl();
				f.add(info);
			}
			catch (BoxServerException e)
			{
				e.printStackTrace();
				FileInfo info = new FileInfo();
				try
				{
					info.shareLink = boxClient.getBoxItemsManager().createSharedLink(
							paths.get(i),
							BoxSharedLinkRequestObject.createSharedLinkRequestObject(new BoxSharedLinkRequestEntity("open")),
							BoxResourceType.FOLDER).getSharedLink().getUrl();
				}
				catch (BoxRestException e1)
				{
					e1.printStackTrace();
				}
				catch (BoxServerException e1)
				{
					e1.printStackTrace();
				}
				catch (AuthFatalFailureException e1)
				{
					e1.printStackTrace();
				}
				f.add(info);
			}
			catch (BoxRestException e)
			{
				e.printStackTrace();
			}
			catch (AuthFatalFailureException e)
			{
				e.printStackTrace();
			}
		}
		return f;
	}

	/**
	 * Pops one FileInfo and streams its Box content into the Download folder with Ion. The
	 * callback then starts the next item. With singleFile set, the finished file gets a click
	 * intent and may be opened at once. A name rejected by getDownloadTarget also returns false,
	 * which the callback reads the same way as an empty stack.
	 */
	public boolean downloadFile(final Stack<FileInfo> stack, final Notification noti, final boolean singleFile)
	{
		final FileInfo f;
		try
		{
			// An empty stack ends the chain. The false result tells the completion callback below
			// that nothing is left; a started download returns true.
			f = stack.pop();
		}
		catch (EmptyStackException e)
		{
			return false;
		}
		final File target;
		try
		{
			target = getDownloadTarget(f.fileName);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		String fileID = f.filePath;
		// If the auth data cannot be read, the request is still sent, with the header "Bearer
		// null".
		String accessToken = null;
		try
		{
			accessToken = boxClient.getAuthData().getAccessToken();
		}
		catch (AuthFatalFailureException e)
		{
			e.printStackTrace();
		}
		String url = "https://api.box.com/2.0/files/" + fileID +"/content";
		Future<Response<File>> downloading = Ion.with(context, url)
				.addHeader("Authorization", "Bearer " + accessToken)
				.progressHandler(new ProgressCallback()
				{
					@Override
					public void onProgress(int downloaded, int total)
					{
						// Example: 512 of 2048 bytes gives 25.0, shown as "25%". Id 24 is the same
						// notification that later calls clear with removeProgress(24).
						float progress = ((float) downloaded / (float) total) * 100;
						noti.setProgress((int) progress).setInfo((int) progress + "%").showNotification(24);
					}
				})
				.write(target).withResponse();

		downloading.setCallback(new FutureCallback<Response<File>>()
		{
			@Override
			public void onCompleted(Exception e, Response<File> response)
			{
				// An error answer (e.g. 404 for a file deleted since the listing) is written as the
				// file: it is removed, and the download fails
				if (e == null && (e = response.getException()) == null && response.getHeaders().getResponseCode() != 200)
				{
					target.delete();
					e = new IOException(response.getHeaders().getStatusLine());
				}
				if (e != null)
				{
					// A failed file is reported and the batch goes on with the next one.
					Toast.makeText(context, "Download failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
					// In batch mode a true result means the next download is running, so the
					// notification is left alone. A false result means the stack was empty, and
					// the notification is marked failed even if earlier files succeeded.
					if (singleFile || !downloadFile(stack, noti, false))
						noti.setTitle("Download failed").removeProgress(24);
					return;
				}
				// The result is the same file as target, since the response was written there.
				File result = response.getResult();
				String type = IntentBuilder.getMimeType(result.getAbsolutePath());
				noti.addInboxStyleText(f.fileName);
				if (singleFile)
				{

					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.setAction(Intent.ACTION_VIEW)
							.setDataAndType(Uri.fromFile(result), type);
					noti.setClickIntent(intent).setTitle("Download Complete").removeProgress(24);
					Toast.makeText(context, "Download complete", Toast.LENGTH_SHORT).show();
					// The preference defaults to true, so the file opens in a viewer unless the
					// user turned that off.
					if (prefs.getBoolean(Constants.DL_PREF, true))
					{
						//because singleFile is true only when 1 file is downloading
						//result is the file that was just downloaded
						try
						{
							IntentBuilder.viewFile(context, result.getAbsolutePath());
						} catch (ActivityNotFoundException ex)
						{
							Toast.makeText(context, "Download an app to open this file", Toast.LENGTH_SHORT).show();
						}
					}
				}
				else
				{
					// The next download starts before this file is registered below. Only the call
					// that finds the stack empty shows the completion toast.
					if(!downloadFile(stack, noti, false))
					{
						Toast.makeText(context, "Download complete", Toast.LENGTH_SHORT).show();
						noti.setTitle("Download Complete").removeProgress(24);
					}
				}
				// Runs only on success, for single files and batch items alike, so the file
				// appears in the system's downloads list. It is marked media-scannable with a
				// blank description, and DownloadManager shows no notification of its own.
				DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				dm.addCompletedDownload(
						f.fileName,
						" ",
						true,
						type,
						target.getAbsolutePath(),
						f.fileSize,
						false);
			}
		});
		return true;
	}

	/**
	 * Rejects names that would land outside the Download folder. Example: "../x" resolves to the
	 * folder's parent, so it does not start with "<base>/" and throws. Appending the separator
	 * also rejects a sibling such as "Download2/x", as well as an empty name, which resolves to
	 * the base itself.
	 */
	private File getDownloadTarget(String fileName) throws IOException
	{
		File base = new File(DOWNLOAD_FOLDER_PATH);
		File target = new File(base, fileName);
		String basePath = base.getCanonicalPath();
		if (!target.getCanonicalPath().startsWith(basePath + File.separator))
			throw new IOException("Invalid file name: " + fileName);
		return target;
	}

	/**
	 * Uploads one local path per call as a multipart POST to Box's upload endpoint, with parent_id
	 * naming the destination folder. The token is passed in rather than read from boxClient. A
	 * successful upload starts the next path, and when none remain the service stops. The context
	 * must be an UploaderService.
	 */
	public boolean uploadFiles(final String uploadPath,
							   final String accessToken,
							   final Stack<String> paths)
	{
		File mFile;
		try
		{
			mFile = new File(paths.pop());
		}
		catch (EmptyStackException e)
		{
			return false;
		}
		if (mFile.exists())
		{
			String url = "https://upload.box.com/api/2.0/files/content";
			Ion.with(context, url)
					.addHeader("Authorization", "Bearer " + accessToken)
					.setMultipartParameter("parent_id", uploadPath)
					.setMultipartFile(mFile.getName(), mFile)
					.asJsonObject()
					.withResponse()
					.setCallback(new FutureCallback<Response<JsonObject>>()
					{
						@Override
						public void onCompleted(Exception e, Response<JsonObject> result)
						{
							// An error answer (e.g. 401 for an expired token) fails the upload too
							if (e == null && (e = result.getException()) == null && result.getHeaders().getResponseCode() / 100 != 2)
								e = new IOException(result.getHeaders().getStatusLine());
							// On failure the remaining paths are left unuploaded: the error is
							// shown as a toast, written into the service's notification, and the
							// service stops. Only an exception of exactly the TimeoutException
							// class gets the timed-out message.
							if (e != null)
							{
								e.printStackTrace();
								if (e.getClass().equals(TimeoutException.class))
									Toast.makeText(context, "Upload failed: Upload timed out", Toast.LENGTH_LONG).show();
								else
									Toast.makeText(context, "Upload failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
								((UploaderService)context).setUpdatedNotiInfo("Upload failed", e.getMessage());
								((UploaderService) context).stopSelf();
							}
							else
								if (!uploadFiles(uploadPath, accessToken, paths))
									((UploaderService) context).stopSelf();
						}
					});
		}
		// A path whose file is gone is skipped; the service stops once the stack is empty.
		else if (!uploadFiles(uploadPath, accessToken, paths))
			((UploaderService) context).stopSelf();
		// True whenever a path was popped, whether its upload started or it was skipped. False
		// comes only from an empty stack.
		return true;
	}
}
