/*
 * Builds the app's main activity under Robolectric, calls host.run, and prints the app name
 * followed by each row of the track list.
 */
package coom.choppa.lifeinsurance;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would and prints what its screen shows: the playlist's track titles.
 * Run it with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio595786 activity = Robolectric.buildActivity(Audio595786.class).setup().get();
        // The list is read only after host.run returns, the same order the other tests keep before
        // checking track titles.
        host.run();
        ListView tracks = activity.findViewById(R.id.tracks);
        System.out.println(activity.getString(R.string.app_name));
        for (int i = 0; i < tracks.getCount(); i++) {
            System.out.println(tracks.getItemAtPosition(i));
        }
    }
}
