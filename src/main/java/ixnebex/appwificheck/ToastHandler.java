/*
 * Shows toasts from any thread. Each showToast wraps the toast in a Runnable and posts it to a
 * Handler created in the constructor, so the toast runs on the looper of the thread that built
 * this object. It must therefore be constructed on a thread with a Looper, such as the UI thread.
 */
package ixnebex.appwificheck;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * Simplified way to show message notifications with the Toast control
 *
 */
public class ToastHandler {
	private Context mContext;

	private Handler mHandler;

	public ToastHandler(Context _context) {
		mContext = _context;

		mHandler = new Handler();
	}

	private void runRunnable(final Runnable _runnable) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				mHandler.post(_runnable);
			}
		};

		thread.start();
		thread.interrupt();
	}

	public void showToast(final int _resID, final int _duration) {
		Runnable runnable = new Runnable() {
			public void run() {
                String text = mContext.getResources().getString(_resID);

				Toast.makeText(mContext, text, _duration).show();
			}

		};

		runRunnable(runnable);
	}

	public void showToast(final CharSequence _text, final int _duration) {
		Runnable runnable = new Runnable() {
			public void run() {
				Toast.makeText(mContext, _text, _duration).show();
			}
		};

		runRunnable(runnable);
	}
}
