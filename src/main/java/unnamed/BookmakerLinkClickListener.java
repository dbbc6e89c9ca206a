/*
 * Handles a click on a match detail's prono button by posting, through a new Handler on the
 * current thread's looper, a runnable that carries this listener and its prono item.
 */
package unnamed;

import android.os.Handler;
import android.view.View;

class BookmakerLinkClickListener implements View.OnClickListener {
    final MatchDetailPronoItem pronoItem;

    BookmakerLinkClickListener(MatchListAdapter matchListAdapter, MatchDetailPronoItem pronoItem) {
        super();
        this.pronoItem = pronoItem;
    }

    @Override
    public void onClick(View v) {
        new Handler().post(new BookmakerLinkRunnable(this));
    }
}
