package coom.choppa.lifeinsurance;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows a Toast telling that no track info is available.
 */

final class Audio595786$19 implements Runnable {
    Audio595786$19(Audio595786 activity) {
        super();
        outer = activity;
    }

    @Override
    public final void run() {
        // removeDialog drops the cached dialog, so a later showDialog(3) builds it again.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio595786 outer;

}
