/* Stand-in for the cast companion library's MiniController: a plain view. */
package com.google.sample.castcompanionlibrary.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MiniController extends LinearLayout {

	public MiniController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
