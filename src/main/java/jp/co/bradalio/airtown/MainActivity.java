/*
 * An activity with no code of its own; all behaviour is inherited.
 */
package jp.co.bradalio.airtown;

import android.app.Activity;

public class MainActivity extends Activity {
}
