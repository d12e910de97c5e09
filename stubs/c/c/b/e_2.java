package c.c.b;

import android.app.Activity;

/**
 * Stand-in for the support library's activity base class that the screens extend: a plain
 * android.app.Activity.
 */
public class e_2 extends Activity {
}
