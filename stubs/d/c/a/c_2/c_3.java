/*
 * Stand-in for the rating-dialog library's dialog builder (obfuscated d.c.a.c_2.c_3) with its
 * listener type c_3.a_2: a dialog with five stars and a Submit button. Submit hands the listener
 * what the user entered and closes the dialog: the rating as text ("4") when it reaches the
 * threshold, otherwise the feedback typed in the box that shows for lower ratings.
 */
package d.c.a.c_2;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

public class c_3 extends Dialog {

    /** Gets what the user entered when Submit is pressed. */
    public interface a_2 {
        void a(String s);
    }

    private int threshold = 5;
    private a_2 listener;

    public c_3(Context context) {
        super(context);
    }

    /** Sets the threshold: ratings from it up are handed over as the rating. */
    public c_3 V(int threshold) {
        this.threshold = threshold;
        return this;
    }

    public c_3 K(a_2 listener) {
        this.listener = listener;
        return this;
    }

    /** Builds the dialog's views. */
    public c_3 z() {
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final RatingBar stars = new RatingBar(context);
        stars.setNumStars(5);
        stars.setStepSize(1);
        final EditText feedback = new EditText(context);
        feedback.setHint("Tell us what to improve");
        feedback.setVisibility(View.GONE);
        stars.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                feedback.setVisibility(rating > 0 && rating < threshold ? View.VISIBLE : View.GONE);
            }
        });
        Button submit = new Button(context);
        submit.setText("Submit");
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int rating = (int) stars.getRating();
                if (listener != null) {
                    listener.a(rating >= threshold ? String.valueOf(rating) : feedback.getText().toString());
                }
                dismiss();
            }
        });
        LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(stars, wrap);
        layout.addView(feedback);
        layout.addView(submit);
        setTitle("Rate us");
        setContentView(layout);
        return this;
    }
}
