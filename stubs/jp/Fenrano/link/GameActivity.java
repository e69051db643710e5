// Stand-in for the game's own activity, which is not part of this project: the loader hands over to it.
package jp.Fenrano.link;

import android.app.Activity;

public class GameActivity extends Activity
{
}
