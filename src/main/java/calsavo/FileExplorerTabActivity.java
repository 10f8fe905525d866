package calsavo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gmail.orrett3.cloudbrowse.R;

/**
 * The file browser Main shows: a frame holding the device storage screen as a child fragment.
 */
public class FileExplorerTabActivity extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(getContext());
		frame.setId(R.id.file_view_frame);
		if (getChildFragmentManager().findFragmentById(R.id.file_view_frame) == null) {
			getChildFragmentManager().beginTransaction().add(R.id.file_view_frame, new FileViewActivity()).commit();
		}
		return frame;
	}

	/**
	 * False when the device storage screen is at its root with nothing to leave.
	 */
	public boolean onBackPressed() {
		return ((FileViewActivity) getChildFragmentManager().findFragmentById(R.id.file_view_frame)).onBackPressed();
	}
}
