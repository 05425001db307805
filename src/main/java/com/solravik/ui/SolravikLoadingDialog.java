package com.solravik.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/** A dialog showing the given layout, set in the constructor so its views can be used at once. */
public class SolravikLoadingDialog extends Dialog {

	public SolravikLoadingDialog(Context context, int layout, int theme) {
		super(context, theme);
		setContentView(layout);
	}

	/** The window sits at the given gravity, e.g. Gravity.TOP. */
	public SolravikLoadingDialog(Context context, int layout, int theme, int gravity) {
		this(context, layout, theme);
		getWindow().setGravity(gravity);
	}

	/** width and height in dp; negative values are the LayoutParams constants (-2 wrap_content). */
	public SolravikLoadingDialog(Context context, int width, int height, int layout, int theme) {
		this(context, layout, theme);
		float density = context.getResources().getDisplayMetrics().density;
		Window window = getWindow();
		window.setLayout(width < 0 ? width : (int) (width * density), height < 0 ? height : (int) (height * density));
	}
}
