// On a device the app's Flutter UI runs in this activity; that UI is not part of this build, so here
// it is a plain activity that gives the app its launch intent.
package com.example.pril_flutter

import android.app.Activity

/**
 * The boot notification's tap intent opens this activity, as the tests check.
 */
class MainActivity : Activity()
