package com.facebook.android;

import com.facebook.v;

/**
 * Declares no members of its own, so b_2 adds nothing to v.j.
 */
class b_2 implements v.j {
}
