package com.cymedor.mobile

import android.app.Activity

/**
 * The app's activity, opened from the launcher or by a tap on a clock notification.
 */
class MainActivity : Activity()
