/*
 * Dialog button handler that passes the activity and its current card to
 * CardInfoActivity.sendFeedback.
 */
package app.mivara;

import android.content.DialogInterface;

final class FeedbackClickListener implements DialogInterface.OnClickListener {
    final CardInfoActivity activity;
    FeedbackClickListener(CardInfoActivity activity) {
        this.activity = activity;
    }

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		CardInfoActivity.sendFeedback(activity, activity.card);
	}
}
