package calsavo;

import android.content.Context;
import android.widget.ImageView;

import com.gmail.orrett3.cloudbrowse.R;

/**
 * Picks the list icon of an entry: one for folders, one for files.
 */
public class FileIconHelper {

	public FileIconHelper(Context context) {
	}

	public void setIcon(ImageView view, FileInfo file) {
		view.setImageResource(file.IsDir ? R.drawable.calsavo_folder : R.drawable.calsavo_file);
	}
}
