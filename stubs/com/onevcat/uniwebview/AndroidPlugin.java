// Stand-in for the UniWebView plugin's AndroidPlugin activity, which the game's activity extends.
package com.onevcat.uniwebview;

import com.unity3d.player.UnityPlayerActivity;

public class AndroidPlugin extends UnityPlayerActivity {
}
