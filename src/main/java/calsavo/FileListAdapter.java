/*
 * Turns each FileInfo of a caller-owned list into a list row, reusing the recycled row the
 * ListView offers and inflating the given layout only when none is offered. The caller changes the
 * list itself and then calls notifyDataSetChanged; the check box mirrors each entry's Selected
 * flag and the icon comes from the FileIconHelper.
 */
package calsavo;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.gmail.orrett3.cloudbrowse.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * One row per entry: icon, name, date, size (files only) and a check box showing the selection.
 */
public class FileListAdapter extends ArrayAdapter<FileInfo> {
	/**
	 * Layout inflated when no recycled row is passed in; it must hold every view id that getView
	 * looks up.
	 */
	private final int mResource;
	private final FileIconHelper mFileIconHelper;

	public FileListAdapter(Context context, int resource, List<FileInfo> objects,
			FileViewInteractionHub hub, FileIconHelper iconHelper) {
		super(context, resource, objects);
		mResource = resource;
		mFileIconHelper = iconHelper;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(mResource, parent, false);
		// Every field is set on each call, with an empty size for folders, so a reused row never
		// keeps the previous entry's text or check state.
		FileInfo f = getItem(position);
		((TextView) view.findViewById(R.id.file_name)).setText(f.fileName);
		((TextView) view.findViewById(R.id.file_size)).setText(f.IsDir ? ""
				: Formatter.formatFileSize(getContext(), f.fileSize));
		((TextView) view.findViewById(R.id.modified_time)).setText(DateFormat
				.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(f.ModifiedDate)));
		((CheckBox) view.findViewById(R.id.file_checkbox)).setChecked(f.Selected);
		mFileIconHelper.setIcon((ImageView) view.findViewById(R.id.file_image), f);
		return view;
	}
}
