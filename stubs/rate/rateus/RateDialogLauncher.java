// Stand-in for the rate-us dialog library, which is not served here: a plain dialog with five
// stars and one button that closes it. The boolean is accepted and not used.
package rate.rateus;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.RatingBar;

public class RateDialogLauncher {
    public static void showRateDialog(Activity activity, boolean flag) {
        RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setView(ratingBar)
                .setPositiveButton("OK", null)
                .show();
    }
}
